/*
 * Runs a radio player screen that binds to PlayerService for playback and shows the current
 * artist, title and album artwork. Track text comes by two paths: ICY metadata events from the
 * service's player through playerListener, and a one-shot poll of two HTTP status sources started
 * in onCreate and on each Play. Both paths store lastArtist/lastTitle, persist them to
 * SharedPreferences, update the label and call fetchAlbumArtworkIfChanged, which looks artwork up
 * in the iTunes Search API and loads it with Glide. isPlaying, lastFetchedArtworkKey and
 * fetchArtworkJob are shared state that decide whether a lookup runs and whether its result is
 * shown. initializeViews must run before setupListeners and before any metadata update.
 */
package com.app.dnaceologyradio

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.drawable.AnimatedVectorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.MenuItem
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.material.navigation.NavigationView

import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the drawer's item listener itself, so onNavigationItemSelected receives every menu tap
 * once initializeViews registers this.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val streamUrl = "" 
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var toolbar: Toolbar
    private lateinit var stationName: TextView
    /**
     * Shows either the station placeholder drawable or loaded artwork, and is also the view the
     * pulse animation scales.
     */
    internal lateinit var logoOrAlbum: ImageView
    private lateinit var metadata: TextView
    private lateinit var playStopButton: ImageView
    private lateinit var volumeSeekBar: SeekBar
    private lateinit var zoomToggleButton: Button

    private lateinit var equalizerIcon: ImageView

    /**
     * Null until onServiceConnected and again after a disconnect; here it is used only to attach
     * and detach playerListener.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * UI-side play state, set only by startStreaming and stopStreaming and never read back from
     * the player.
     */
    private var isPlaying = false
    /**
     * While true, each finished pulse cycle starts the next one; animatorSet holds the running
     * cycle so stopPulsating can cancel it.
     */
    private var isPulsating = false
    private var animatorSet: AnimatorSet? = null

    private lateinit var rootView: FrameLayout

    /**
     * Only the newest artwork lookup is kept; fetchAlbumArtwork cancels the previous job before
     * starting another.
     */
    private var fetchArtworkJob: Job? = null

    // Track album metadata info so we avoid re-fetching unnecessarily
    private var lastFetchedArtworkKey: String? = null

    // Store last known artist/title for persistence
    private var lastArtist: String? = null
    private var lastTitle: String? = null

    // SharedPreferences keys
    private val PREFS_NAME = "com.app.dnaceologyradio.prefs"
    private val PREF_ARTIST = "lastArtist"
    private val PREF_TITLE = "lastTitle"

    /**
     * Null until the binding connects, so volume changes or Play taps made before that reach no
     * service through the ?. calls.
     */
    private var playerService: PlayerService? = null
    private var isServiceBound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces light mode before super.onCreate so the activity is created with that theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initializeViews()
        setupListeners()

        // Load last known artist/title from SharedPreferences
        loadLastKnown()

        // Binding gives the activity a handle to the service, while startService also makes it a
        // started service, so it can keep running after the activity unbinds.
        val serviceIntent = Intent(this, PlayerService::class.java)
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        startService(serviceIntent)

        // Show last known metadata and artwork right away
        showLastKnownImmediately()
        // Fetch latest metadata/artwork in background
        pollAllMetadataEndpointsAndUpdateUi()

        // The root view takes left, right and bottom system bar insets but no top; the drawer
        // takes only side insets and keeps its current top and bottom padding. Returning insets
        // unconsumed lets child views see them too.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(drawerLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, v.paddingTop, systemBars.right, v.paddingBottom)
            insets
        }
    }

    /**
     * Show last known metadata and artwork immediately.
     */
    private fun showLastKnownImmediately() {
        // Both must be non-blank; a saved artist with a null title shows "Loading..." and the
        // placeholder.
        if (!lastArtist.isNullOrBlank() && !lastTitle.isNullOrBlank()) {
            updateMetadata("$lastArtist - $lastTitle")
            // Goes through the key check, so the Play that follows onCreate with the same pair
            // does not fetch again unless stopStreaming cleared the key.
            fetchAlbumArtworkIfChanged(lastArtist!!, lastTitle!!)
        } else {
            updateMetadata("Loading...")
            resetAlbumArtwork()
        }
    }

    // Save last known artist/title to SharedPreferences
    private fun saveLastKnown() {
        // apply() writes in the background; a null artist or title removes that key, which is how
        // a cleared pair is stored.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(PREF_ARTIST, lastArtist)
            .putString(PREF_TITLE, lastTitle)
            .apply()
    }

    // Load last known artist/title from SharedPreferences
    private fun loadLastKnown() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Missing keys read as null, which showLastKnownImmediately treats as nothing known.
        lastArtist = prefs.getString(PREF_ARTIST, null)
        lastTitle = prefs.getString(PREF_TITLE, null)
    }

    /**
     * Initialize the views.
     */
    private fun initializeViews() {
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.nav_view)
        toolbar = findViewById(R.id.toolbar)
        stationName = findViewById(R.id.station_name)
        logoOrAlbum = findViewById(R.id.logo_or_album)
        metadata = findViewById(R.id.metadata)
        playStopButton = findViewById(R.id.play_stop_button)
        volumeSeekBar = findViewById(R.id.volume_seekbar)
        rootView = findViewById(R.id.root_view)
        zoomToggleButton = findViewById(R.id.zoom_toggle_button)

        equalizerIcon = findViewById(R.id.equalizer_icon)
        // The equalizer animations only act when this drawable is an AnimatedVectorDrawable;
        // otherwise they do nothing.
        equalizerIcon.setImageResource(R.drawable.ic_equalizer_animated)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        navigationView.setNavigationItemSelectedListener(this)

        val drawerIcon: ImageView = findViewById(R.id.drawer_icon)
        drawerIcon.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    /**
     * Setup listeners for the views.
     */
    private fun setupListeners() {
        playStopButton.setOnClickListener {
            togglePlayStop()
        }
        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is divided by 100, so 50 gives a volume of 0.5f. fromUser is ignored,
                // so changes made in code also set the volume.
                playerService?.setVolume(progress / 100f)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        zoomToggleButton.setOnClickListener {
            if (isPulsating) stopPulsating() else startPulsating()
        }
        // Sets the first label to match isPulsating being false.
        updateZoomButton()
    }

    private fun togglePlayStop() {
        if (isPlaying) {
            stopStreaming()
        } else {
            startStreaming()
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The as? cast gives null for any other binder type, leaving playerService and player
            // null while isServiceBound still becomes true.
            val binder = service as? PlayerService.PlayerBinder
            playerService = binder?.getService()
            player = playerService?.getPlayer()
            isServiceBound = true
            // ICY metadata reaches the UI only after this point; onDestroy removes the listener
            // again.
            player?.addListener(playerListener)
        }

        // Android calls this when the connection to the service is lost, not on unbindService; the
        // references are dropped so later ?. calls do nothing.
        override fun onServiceDisconnected(name: ComponentName?) {
            playerService = null
            player = null
            isServiceBound = false
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onMetadata(metadataObj: Metadata) {
            // One batch may hold several entries; each IcyInfo is handled in turn, so the last one
            // in the batch sets the final text.
            for (i in 0 until metadataObj.length()) {
                val entry = metadataObj.get(i)
                if (entry is IcyInfo) {
                    val streamTitle = entry.title
                    Log.d("ICY Metadata", "Title: $streamTitle")
                    // The split is on the first " - " only: "A - B - C" gives artist "A" and title
                    // "B - C".
                    if (!streamTitle.isNullOrBlank() && streamTitle.contains(" - ")) {
                        val parts = streamTitle.split(" - ", limit = 2)
                        val artist = parts[0].trim()
                        val title = parts[1].trim()
                        lastArtist = artist
                        lastTitle = title
                        // The fields and preferences are written on the callback's thread, while
                        // view changes are posted with runOnUiThread.
                        saveLastKnown()
                        runOnUiThread {
                            updateMetadata("${artist} - ${title}")
                            fetchAlbumArtworkIfChanged(artist, title)
                        }
                    } else {
                        // A null title, a blank one or one without " - " clears the saved pair and
                        // shows the placeholder; a null title shows "Unknown Track", while a blank
                        // non-null one is shown as is.
                        lastArtist = null
                        lastTitle = null
                        saveLastKnown()
                        runOnUiThread {
                            updateMetadata(streamTitle ?: "Unknown Track")
                            resetAlbumArtwork()
                        }
                    }
                }
            }
        }
    }

    /**
     * Start streaming by preparing and playing the media.
     */
    private fun startStreaming() {
        // The guard makes repeated Play taps do nothing while already playing.
        if (isPlaying) return
        isPlaying = true
        playStopButton.setImageResource(R.drawable.ic_stop)

        // Prepare the player if the service offers a prepare method
        playerService?.let {
            try {
                val method = it::class.java.getMethod("prepare")
                method.invoke(it)
            } catch (e: Exception) {
            }
        }
        playerService?.play()

        startEqualizerAnimation()
        // Restores the saved text and artwork and polls again, because stopStreaming replaced them
        // with "Stopped" and the placeholder.
        showLastKnownImmediately()
        pollAllMetadataEndpointsAndUpdateUi()
    }

    // Queries both endpoints concurrently and uses the first result found, in order.
    private fun pollAllMetadataEndpointsAndUpdateUi() {
        // Runs in lifecycleScope, so it is cancelled with the activity. Both requests start at
        // once, but awaiting in list order means the JSON source wins whenever it gives a pair,
        // even if the HTML one finishes first.
        lifecycleScope.launch {
            val fetchers = listOf(
                async { getMetadataFromJsonEndpoint() },
                async { getMetadataFromPlayingEndpoint() }
            )
            for (fetcher in fetchers) {
                try {
                    fetcher.await()?.let { (artist, title) ->
                        lastArtist = artist
                        lastTitle = title
                        saveLastKnown()
                        updateMetadata("$artist - $title")
                        fetchAlbumArtworkIfChanged(artist, title)
                        // Leaves the launch on the first pair found, so a later result from the
                        // other fetcher is never used.
                        return@launch
                    }
                } catch (_: Exception) {}
            }
            // Replace an empty or "Loading..." label if nothing was found remotely
            if (metadata.text.isNullOrBlank() || metadata.text == "Loading...") {
                updateMetadata("Streaming...")
                resetAlbumArtwork()
            }
        }
    }

    // Source #1: /status-json.xsl
    private suspend fun getMetadataFromJsonEndpoint(): Pair<String, String>? = withContext(Dispatchers.IO) {
        try {
            val url = URL("https://stream.example:2020/status-json.xsl?mount=/stream")
            val jsonText = String(url.readBytes())
            val json = JSONObject(jsonText)
            val icestats = json.optJSONObject("icestats")
            if (icestats != null) {
                // The source entry may be a JSON object or an array; for an array only the first
                // element is read.
                val source = icestats.opt("source")
                var title: String? = null
                var artist: String? = null
                when (source) {
                    is JSONObject -> {
                        title = source.optString("title", "")
                        artist = source.optString("artist", "")
                    }
                    is JSONArray -> {
                        if (source.length() > 0) {
                            val s0 = source.getJSONObject(0)
                            title = s0.optString("title", "")
                            artist = s0.optString("artist", "")
                        }
                    }
                }
                // Both fields are required, so a source with a title but an empty artist yields
                // null and lets the HTML source be used.
                if (!title.isNullOrBlank() && !artist.isNullOrBlank()) {
                    return@withContext Pair(artist, title)
                }
            }
        } catch (_: Exception) {}
        // Any network or parse failure also ends here and returns null.
        null
    }

    // Source #2: /public/.../playing (HTML snippet)
    private suspend fun getMetadataFromPlayingEndpoint(): Pair<String, String>? = withContext(Dispatchers.IO) {
        try {
            val url = URL("https://stream.example:2020/public/samplestation/playing")
            val htmlText = String(url.readBytes())
            // Remove all <style>...</style> blocks and their contents
            var cleaned = htmlText.replace(Regex("<style.*?>[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), "")
            // Remove all HTML tags
            cleaned = cleaned.replace(Regex("<.*?>", RegexOption.DOT_MATCHES_ALL), "")
            // Remove CSS-like lines if any remain
            cleaned = cleaned.replace(Regex("\\{[^}]*\\}|padding:.*|background:.*|width:.*|color:.*|;"), "")
            // Take the first line that looks like "artist - title"
            val lines = cleaned.lines()
            // For cleaned text "Now playing\nArtist - Song", the second line is taken and gives
            // ("Artist", "Song").
            val trackLine = lines.firstOrNull { it.contains(" - ") }?.trim() ?: ""
            if (trackLine.isNotBlank() && trackLine.contains(" - ")) {
                val parts = trackLine.split(" - ", limit = 2)
                val artist = parts[0].trim()
                val title = parts[1].trim()
                return@withContext Pair(artist, title)
            }
        } catch (_: Exception) {}
        null
    }

    /**
     * The player is paused rather than released. Clearing the key makes the next Play look the
     * artwork up again, and saveLastKnown keeps the pair, so "Stopped" is never stored as a track.
     */
    private fun stopStreaming() {
        if (!isPlaying) return
        isPlaying = false
        playStopButton.setImageResource(R.drawable.ic_play)
        playerService?.pause()
        fetchArtworkJob?.cancel()
        lastFetchedArtworkKey = null
        saveLastKnown()
        resetAlbumArtwork()
        updateMetadata("Stopped")

        stopEqualizerAnimation()
    }

    private fun updateMetadata(newText: String?) {
        metadata.text = newText
        // Selecting the TextView is what lets a marquee ellipsize scroll, if the layout sets one.
        metadata.isSelected = true
    }

    private fun fetchAlbumArtworkIfChanged(artist: String, title: String) {
        // The key is case-insensitive: "Artist|Song" and "artist|song" count as the same track. It
        // is recorded before the fetch finishes, so a failed lookup is not retried for the same
        // pair until stopStreaming, or a lookup dropped while not playing, clears it.
        val key = "${artist.lowercase(Locale.US)}|${title.lowercase(Locale.US)}"
        if (key == lastFetchedArtworkKey) {
            return
        }
        lastFetchedArtworkKey = key
        fetchAlbumArtwork(artist, title)
    }

    /**
     * Cancelling first keeps an earlier, slower lookup from replacing newer artwork.
     */
    private fun fetchAlbumArtwork(artist: String, title: String) {
        fetchArtworkJob?.cancel()
        fetchArtworkJob = lifecycleScope.launch {
            val artworkUrl = getArtworkUrl(artist, title)
            // Keeps a job that was cancelled while the request ran from touching the UI.
            if (!isActive) return@launch

            // Results arriving while not playing are dropped, so the placeholder set by
            // stopStreaming stays. The key is cleared so the next Play looks the pair up again.
            if (!isPlaying) {
                lastFetchedArtworkKey = null
                return@launch
            }

            if (artworkUrl != null) {
                withContext(Dispatchers.Main) {
                    // Glide shows the placeholder while loading and falls back to it if loading
                    // fails.
                    Glide.with(this@MainActivity)
                        .load(artworkUrl)
                        .placeholder(R.drawable.radio_image)
                        .error(R.drawable.radio_image)
                        .into(logoOrAlbum)
                }
            } else {
                withContext(Dispatchers.Main) {
                    resetAlbumArtwork()
                }
            }
        }
    }

    private suspend fun getArtworkUrl(artist: String, title: String): String? {
        return withContext(Dispatchers.IO) {
            try {
                // Removes every character outside ASCII letters, digits, underscore and
                // whitespace: "AC/DC" becomes "ACDC" and "Beyoncé" becomes "Beyonc".
                val cleanedArtist = artist.replace(Regex("[^\\w\\s]"), "").trim()
                val cleanedTitle = title.replace(Regex("[^\\w\\s]"), "").trim()

                val query = "$cleanedArtist $cleanedTitle"
                // limit=3 caps the candidates checked below at three.
                val searchUrl = "https://itunes.apple.com/search?term=${URLEncoder.encode(query, "UTF-8")}&entity=song&limit=3"

                val url = URL(searchUrl)
                val jsonString = String(url.readBytes())
                val json = JSONObject(jsonString)
                val results = json.optJSONArray("results")

                if (results != null && results.length() > 0) {
                    // Prefers a result whose lowercased artist and track names contain the cleaned
                    // names. A result named "ac/dc" does not contain "acdc", so that case drops to
                    // the first-result fallback below even when it is unrelated.
                    for (i in 0 until results.length()) {
                        val item = results.optJSONObject(i)
                        val artistName = item?.optString("artistName")?.lowercase(Locale.US) ?: ""
                        val track = item?.optString("trackName")?.lowercase(Locale.US) ?: ""
                        if (artistName.contains(cleanedArtist.lowercase(Locale.US)) && track.contains(cleanedTitle.lowercase(Locale.US))) {
                            val artworkUrl = item?.optString("artworkUrl100", "") ?: ""
                            if (artworkUrl.isNotEmpty()) {
                                // Swaps the size token to ask for a larger image:
                                // ".../100x100bb.jpg" becomes ".../1200x1200bb.jpg"; a URL without
                                // the token is returned unchanged.
                                return@withContext artworkUrl.replace("100x100bb", "1200x1200bb")
                            }
                        }
                    }
                    val first = results.optJSONObject(0)
                    val artworkUrl = first?.optString("artworkUrl100", "")
                    if (!artworkUrl.isNullOrEmpty()) {
                        return@withContext artworkUrl.replace("100x100bb", "1200x1200bb")
                    }
                }
            } catch (e: Exception) {
                // Errors are only logged; the null result makes fetchAlbumArtwork show the
                // placeholder.
                Log.e("MainActivity", "Error fetching artwork: ${e.message}")
            }
            return@withContext null
        }
    }

    /**
     * Restores the station placeholder, used on stop, on untitled tracks and when no artwork URL
     * is found.
     */
    internal fun resetAlbumArtwork() {
        logoOrAlbum.setImageResource(R.drawable.radio_image)
    }

    /**
     * Does nothing unless the icon holds an AnimatedVectorDrawable.
     */
    private fun startEqualizerAnimation() {
        val avd = equalizerIcon.drawable
        if (avd is AnimatedVectorDrawable) {
            avd.start()
        }
    }

    private fun stopEqualizerAnimation() {
        val avd = equalizerIcon.drawable
        if (avd is AnimatedVectorDrawable) {
            avd.stop()
        }
    }

    /**
     * The guard stops a second, overlapping animator chain from starting.
     */
    private fun startPulsating() {
        if (isPulsating) return
        isPulsating = true
        updateZoomButton()
        pulse()
    }

    private fun pulse() {
        // One cycle grows the image by 18% over 1 s and shrinks it back over 1 s, 2 s in all.
        val scaleXUp = ObjectAnimator.ofFloat(logoOrAlbum, "scaleX", 1f, 1.18f)
        val scaleYUp = ObjectAnimator.ofFloat(logoOrAlbum, "scaleY", 1f, 1.18f)
        val scaleXDown = ObjectAnimator.ofFloat(logoOrAlbum, "scaleX", 1.18f, 1f)
        val scaleYDown = ObjectAnimator.ofFloat(logoOrAlbum, "scaleY", 1.18f, 1f)

        scaleXUp.duration = 1000
        scaleYUp.duration = 1000
        scaleXDown.duration = 1000
        scaleYDown.duration = 1000

        val set = AnimatorSet()
        set.play(scaleXUp).with(scaleYUp)
        // after(scaleXUp) makes the shrink pair start only when the grow pair ends.
        set.play(scaleXDown).with(scaleYDown).after(scaleXUp)
        set.addListener(object : AnimatorListenerAdapter() {
            // onAnimationEnd also fires after cancel(); stopPulsating clears isPulsating before
            // cancelling, so no new cycle starts.
            override fun onAnimationEnd(animation: Animator) {
                if (isPulsating) pulse()
            }
        })

        set.start()
        // Each cycle replaces the stored set, so cancel always reaches the running one.
        animatorSet = set
    }

    private fun stopPulsating() {
        isPulsating = false
        animatorSet?.cancel()
        // Eases the scale back to 1x over 150 ms from wherever the cancel left it.
        logoOrAlbum.animate().scaleX(1f).scaleY(1f).setDuration(150).start()
        updateZoomButton()
    }

    private fun updateZoomButton() {
        zoomToggleButton.text = if (isPulsating) "Stop Zoom" else "Start Zoom"
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Every item, including unlisted ids, closes the drawer and returns true to mark the selection
     * as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_facebook -> openLink("https://facebook.com/samplestation")
            R.id.nav_twitter -> openLink("https://x.com/SampleStation")
            R.id.nav_instagram -> openLink("https://instagram.com/samplestation/")
            R.id.nav_website -> openLink("")
            R.id.nav_privacy_policy -> openLink("/privacy/")
            R.id.nav_share -> shareApp()
            R.id.nav_rate -> rateApp()
            R.id.nav_contact_us -> contactUs()
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun openLink(url: String) {
        // Opens the string with ACTION_VIEW and lets the system pick a handler.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun shareApp() {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "Check out this awesome radio app!")
        }
        // A null title gives the system chooser its default title.
        startActivity(Intent.createChooser(shareIntent, null))
    }

    private fun rateApp() {
        // Tries the store app's market scheme first; when no app handles it,
        // ActivityNotFoundException sends the user to the web store page.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    private fun contactUs() {
        // ACTION_SENDTO with a mailto URI limits handlers to email apps, with the subject
        // prefilled.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.fromParts("mailto", "studio@samplestation.example", null)
            putExtra(Intent.EXTRA_SUBJECT, "Contact Us")
        }
        startActivity(Intent.createChooser(intent, "Send email..."))
    }

    /**
     * With the drawer open, Back only closes it; otherwise a dialog offers quitting, which pauses
     * and stops the service and finishes every activity in the task, or minimizing, which keeps
     * the task and the service alive.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            AlertDialog.Builder(this)
                .setTitle("Exit or Minimize")
                .setMessage("Would you like to Quit broadcast or minimize?")
                .setPositiveButton("Quit Broadcast") { _, _ ->
                    stopStreaming()
                    // stopSelf ends the started state; the still-bound service is destroyed once
                    // onDestroy unbinds it.
                    playerService?.stopSelf()
                    finishAffinity()
                }
                .setNegativeButton("Minimize") { _, _ ->
                    moveTaskToBack(true)
                }
                .setNeutralButton("Cancel", null)
                .show()
        }
    }

    private fun enterPiPMode() {
        val params = PictureInPictureParams.Builder().build()
        enterPictureInPictureMode(params)
    }

    /**
     * Called when the user leaves the activity, for example with Home; picture-in-picture starts
     * only while isPlaying, using default parameters.
     */
    override fun onUserLeaveHint() {
        if (isPlaying) {
            enterPiPMode()
        }
    }

    /**
     * stopPulsating clears its flag so the cancelled set does not restart. The listener is removed
     * before unbinding so the player stops calling into this activity, and resetting
     * isServiceBound keeps unbindService from running twice.
     */
    override fun onDestroy() {
        super.onDestroy()
        fetchArtworkJob?.cancel()
        stopPulsating()
        stopEqualizerAnimation()
        if (isServiceBound) {
            player?.removeListener(playerListener)
            unbindService(serviceConnection)
            isServiceBound = false
        }
    }
}
