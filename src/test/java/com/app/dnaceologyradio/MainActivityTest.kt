/*
 * Drives MainActivity under Robolectric against the real PlayerService and the loopback HTTP
 * server in Station. Each test checks what the screen, the saved preferences, the started intents
 * and the service show after a user action. setUp clears Station, a test then fills its routes or
 * icyTitle and calls launch, which registers the service's binder before the activity starts.
 * Network work runs off the main thread, so waitUntil advances the main looper and polls a
 * condition. Tests with animations pause ShadowChoreographer before launch so that frames can step
 * them.
 */
package com.app.dnaceologyradio

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reassigned by every launch, so tests that launch several times always hold the service that
     * the current activity is bound to.
     */
    private lateinit var service: PlayerService
    /**
     * Kept so a test can destroy the activity before launching it again, leaving only one activity
     * polling Station.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    /**
     * Station is a process-wide object, so its routes, recorded requests and title would otherwise
     * carry over from the previous test.
     */
    @Before
    fun setUp() = Station.reset()

    // Does the system's part: the real PlayerService answers the bind, and MainActivity starts
    // from the manifest's launcher intent.
    @Suppress("UNCHECKED_CAST")
    private fun launch() {
        // setupService runs onCreate, so the player already exists when the activity binds.
        service = Robolectric.setupService(PlayerService::class.java)
        // Maps the component to this service's binder, so the activity's bindService hands back
        // the same instance the assertions read through service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayerService::class.java), service.onBind(null))
        // The intent comes from the manifest's launcher entry, and the cast on the next line
        // assumes that entry is MainActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val type = Class.forName(intent.component!!.className) as Class<MainActivity>
        controller = Robolectric.buildActivity(type, intent).setup()
        activity = controller.get()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Returns the resource id the drawable was created from, so comparing it with R.drawable ids
     * tells whether the logo still shows a bundled image.
     */
    private fun imageOf(id: Int) = shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId
    private fun clickPlayStop() = activity.findViewById<ImageView>(R.id.play_stop_button).performClick()
    /**
     * Reads the preferences file the app writes; it yields null for an absent key, which the
     * checks after a title without a separator depend on.
     */
    private fun saved(key: String) =
        app.getSharedPreferences("com.app.dnaceologyradio.prefs", Context.MODE_PRIVATE).getString(key, null)
    private fun status(source: String) {
        // Wraps the given source in the icestats envelope; source may be an object or an array.
        Station.routes["/status-json.xsl"] = """{"icestats":{"source":$source}}""".toByteArray()
    }
    /**
     * Advances the main looper's clock and runs every task that falls due within it.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    // With the Choreographer paused, each step of the clock gives one frame. Robolectric does not
    // draw the window, so the draw pass that runs DrawerLayout's settling is done here.
    private fun frames(count: Int) = repeat(count) {
        // 16 ms is about one frame at 60 Hz.
        idle(16)
        // A 1x1 bitmap suffices because only the draw pass's side effects on the views are needed.
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    }

    private fun waitUntil(check: () -> Boolean) {
        // Gives up after 400 rounds, about 20 s of looper time and at least 8 s of real time.
        repeat(400) {
            idle(50)
            if (check()) return
            // Real sleep lets the app's background threads reach Station and post their results.
            Thread.sleep(20)
        }
        fail("timed out")
    }

    @Test
    fun launchOpensMainScreenWithServiceBoundAndStreamingWhenNoEndpointAnswers() {
        launch()
        assertEquals("Sample Station", text(R.id.station_name))
        assertEquals(PlayerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        // Routes are empty here, so every endpoint answers 404 and the fallback text must appear.
        waitUntil { text(R.id.metadata) == "Streaming..." }
    }

    @Test
    fun pollPrefersJsonAsObjectOrFirstArrayEntryAndFallsBackToCleanedHtml() {
        // The style block holds a " - " of its own, and the expected text shows that only the
        // paragraph text may end up on screen.
        Station.routes["/public/samplestation/playing"] =
            "<style>\nem - b { margin: 0 }\n</style>\n<p><b>Html Artist</b> - Html Song</p>".toByteArray()
        for ((source, shown) in listOf(
            """{"artist":"Obj Artist","title":"Obj Song"}""" to "Obj Artist - Obj Song",
            """[{"artist":"Arr Artist","title":"Arr Song"},{"artist":"X","title":"Y"}]""" to "Arr Artist - Arr Song",
            """{"artist":"","title":"Lone Song"}""" to "Html Artist - Html Song")) {
            status(source)
            launch()
            waitUntil { text(R.id.metadata) == shown }
            controller.destroy()
        }
        // After the loop, the saved pair comes from the last case, the HTML one.
        assertEquals("Html Artist", saved("lastArtist"))
        assertEquals("Html Song", saved("lastTitle"))
    }

    @Test
    fun playPreparesTheStationStreamAndStopPausesAndResets() {
        launch()
        val player = service.getPlayer()
        clickPlayStop()
        // The https URL is the one PlayerService sets; Station only reroutes the connection.
        assertEquals("https://stream.example:2020/stream", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.playWhenReady)
        assertEquals(R.drawable.ic_stop, imageOf(R.id.play_stop_button))
        // Two status requests for the /stream mount show that polling continues while playing, so
        // stopping is tested during polling.
        waitUntil { Station.asked.count { it == "/status-json.xsl?mount=/stream" } == 2 }
        clickPlayStop()
        assertFalse(player.playWhenReady)
        assertEquals("Stopped", text(R.id.metadata))
        assertEquals(R.drawable.ic_play, imageOf(R.id.play_stop_button))
        assertEquals(R.drawable.radio_image, imageOf(R.id.logo_or_album))
    }

    @Test
    fun streamTitlesAreShownAndSplitOrClearTheSavedPair() {
        // Split at the first separator only: artist "A", title "B - C".
        Station.icyTitle = "A - B - C"
        launch()
        clickPlayStop()
        waitUntil { text(R.id.metadata) == "A - B - C" }
        assertEquals("A", saved("lastArtist"))
        assertEquals("B - C", saved("lastTitle"))
        // A title without the separator clears both saved keys.
        Station.icyTitle = "Station Jingle"
        clickPlayStop()
        clickPlayStop()
        waitUntil { text(R.id.metadata) == "Station Jingle" }
        assertNull(saved("lastArtist"))
        assertNull(saved("lastTitle"))
    }

    @Test
    fun artworkOfTheMatchingResultIsAskedAt1200AndShown() {
        launch()
        // Set after launch, so only the poll started by Play sees this track.
        status("""{"artist":"AC/DC","title":"Back In Black!"}""")
        // "AC/DC" and "Back In Black!" lose their punctuation before searching, as the asserted
        // query shows, so the second result matches and the first does not.
        Station.routes["/search"] = """{"results":[
            {"artistName":"Other","trackName":"Song","artworkUrl100":"https://art.example/other/100x100bb.png"},
            {"artistName":"ACDC","trackName":"Back In Black","artworkUrl100":"https://art.example/match/100x100bb.png"}]}""".toByteArray()
        // The 100x100bb size in artworkUrl100 becomes 1200x1200bb; a real drawable is served so
        // that the bytes decode.
        Station.routes["/match/1200x1200bb.png"] = app.resources.openRawResource(R.drawable.ic_stop).readBytes()
        clickPlayStop()
        waitUntil { "/match/1200x1200bb.png" in Station.asked && imageOf(R.id.logo_or_album) != R.drawable.radio_image }
        assertTrue("/search?term=ACDC+Back+In+Black&entity=song&limit=3" in Station.asked)
        // Launched with the pair saved, the lookup made before Play is dropped; Play looks again.
        controller.destroy()
        Station.asked.clear()
        launch()
        waitUntil { Station.asked.any { it.startsWith("/search") } }
        // Real time for the search answer made at launch to arrive, then idling runs whatever it
        // posts; the logo must stay the bundled image.
        Thread.sleep(300)
        idle(100)
        assertEquals(R.drawable.radio_image, imageOf(R.id.logo_or_album))
        clickPlayStop()
        waitUntil { imageOf(R.id.logo_or_album) != R.drawable.radio_image }
    }

    @Test
    fun savedTrackShowsAtTheNextLaunchBeforeAnyAnswer() {
        status("""{"artist":"Kept Artist","title":"Kept Song"}""")
        launch()
        waitUntil { text(R.id.metadata) == "Kept Artist - Kept Song" }
        controller.destroy()
        // Empties the routes, so the second launch can only show the text from preferences, and it
        // must do so as soon as setup returns.
        Station.reset()
        launch()
        assertEquals("Kept Artist - Kept Song", text(R.id.metadata))
    }

    @Test
    fun volumeSliderSetsThePlayerVolume() {
        launch()
        activity.findViewById<SeekBar>(R.id.volume_seekbar).progress = 40
        // Progress 40 gives volume 0.4, i.e. progress divided by 100.
        assertEquals(0.4f, service.getPlayer().volume, 0.0001f)
    }

    @Test
    fun zoomButtonStartsAndStopsThePulse() {
        ShadowChoreographer.setPaused(true)
        launch()
        val zoom = activity.findViewById<Button>(R.id.zoom_toggle_button)
        val logo = activity.findViewById<ImageView>(R.id.logo_or_album)
        assertEquals("Start Zoom", zoom.text)
        zoom.performClick()
        assertEquals("Stop Zoom", zoom.text)
        // 50 frames is about 800 ms of animation, by which the pulse must scale past 1.1.
        frames(50)
        assertTrue(logo.scaleX > 1.1f)
        zoom.performClick()
        assertEquals("Start Zoom", zoom.text)
        frames(20)
        // After Stop, 20 frames must bring the scale back to exactly 1.
        assertEquals(1f, logo.scaleX)
    }

    @Test
    fun drawerItemsHandOnTheirIntentsAndCloseTheDrawer() {
        ShadowChoreographer.setPaused(true)
        launch()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Opens the drawer by its icon, picks the item, checks the drawer closed, and describes
        // the started intent; for a chooser it reports the wrapped intent's action and its data or
        // EXTRA_TEXT.
        fun select(id: Int): String {
            activity.findViewById<ImageView>(R.id.drawer_icon).performClick()
            frames(40)
            assertTrue(drawer.isDrawerOpen(GravityCompat.START))
            menu.performIdentifierAction(id, 0)
            frames(40)
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            val started = shadowOf(activity).nextStartedActivity
            val inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                ?: return "${started.action} ${started.dataString}"
            return "${started.action} ${inner.action} ${inner.dataString ?: inner.getStringExtra(Intent.EXTRA_TEXT)}"
        }
        val view = Intent.ACTION_VIEW
        assertEquals("$view https://facebook.com/samplestation", select(R.id.nav_facebook))
        assertEquals("$view https://x.com/SampleStation", select(R.id.nav_twitter))
        assertEquals("$view https://instagram.com/samplestation/", select(R.id.nav_instagram))
        assertEquals("$view ", select(R.id.nav_website))
        assertEquals("$view /privacy/", select(R.id.nav_privacy_policy))
        assertEquals("${Intent.ACTION_CHOOSER} ${Intent.ACTION_SEND} Check out this awesome radio app!", select(R.id.nav_share))
        // The @ of the address is percent-encoded in the mailto data.
        assertEquals("${Intent.ACTION_CHOOSER} ${Intent.ACTION_SENDTO} mailto:studio%40samplestation.example", select(R.id.nav_contact_us))
        assertEquals("$view market://details?id=com.app.dnaceologyradio", select(R.id.nav_rate))
        val web = "https://play.google.com/store/apps/details?id=com.app.dnaceologyradio"
        // With activity checking on and only the web URL resolvable, the market link has no
        // handler, so Rate must fall back to the Play Store web page.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(view, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        assertEquals("$view $web", select(R.id.nav_rate))
    }

    @Test
    fun backClosesTheDrawerThenOffersCancelMinimizeAndQuit() {
        ShadowChoreographer.setPaused(true)
        launch()
        clickPlayStop()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        // With the drawer open, Back only closes it and no dialog appears.
        activity.onBackPressed()
        frames(40)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        fun answer(button: Int) {
            activity.onBackPressed()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Exit or Minimize", shadowOf(dialog).title)
            dialog.getButton(button).performClick()
            idle(100)
        }
        // Neutral cancels: the activity neither finishes nor moves to the back.
        answer(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(activity.isFinishing || shadowOf(activity).isTaskMovedToBack)
        // Negative minimizes: the task moves to the back but the activity keeps running.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
        // Positive quits: playback pauses, the service stops itself and the activity finishes.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(service.getPlayer().playWhenReady)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(activity.isFinishing)
        controller.destroy()
        // Destroying the activity releases its single connection to the service.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun leavingEntersPictureInPictureOnlyWhilePlaying() {
        launch()
        // Before Play, leaving the app does not enter picture-in-picture; after Play it does.
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        clickPlayStop()
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
    }
}
