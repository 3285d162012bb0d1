package co.brisalia.planetlife

import android.media.MediaPlayer
import android.util.Base64
import android.view.View
import android.webkit.ConsoleMessage
import com.android.billingclient.api.BillingClient
import java.io.File
import org.json.JSONArray
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class FullscreenActivityTest {
    private lateinit var controller: ActivityController<FullscreenActivity>
    private lateinit var activity: FullscreenActivity
    private lateinit var page: Page

    @Before
    fun start() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        BillingClient.paid = false
        controller = Robolectric.buildActivity(FullscreenActivity::class.java).setup()
        activity = controller.get()
        page = Page(activity)
        page.scripts()
    }

    private fun response(payload: String, id: String = "7") =
        "window['BridgeCommander'].response({'id': \"$id\", 'payload': \"$payload\"})"

    private fun error(payload: String, id: String = "7") =
        "window['BridgeCommander'].error({'id': \"$id\", 'payload': '${encoded(payload)}'})"

    private fun encoded(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Suppress("UNCHECKED_CAST")
    private fun players(): Map<String, MediaPlayer> =
        SoundPlayer::class.java.getDeclaredField("players").apply { isAccessible = true }.get(activity.soundPlayer) as Map<String, MediaPlayer>

    private fun music() = players().getValue("rumsang")

    @Test
    fun startsWithTheGameHiddenUntilItsStateIsLoaded() {
        assertFalse(activity.supportActionBar!!.isShowing)
        assertTrue(page.webView.settings.javaScriptEnabled)
        assertTrue(page.webView.webChromeClient is ChromeClient)
        assertEquals("file:///android_asset/Game/index.html", shadowOf(page.webView).lastLoadedUrl)
        assertEquals(View.GONE, page.webView.visibility)
        page.post("loadState")
        assertEquals(View.VISIBLE, page.webView.visibility)
    }

    @Test
    fun savesLoadsAndResetsTheGame() {
        val save = File(activity.filesDir, "savegame.json")
        assertEquals(listOf("window['BridgeCommander'].response({'id': \"7\", 'payload': 'e30='})"), page.post("loadState"))
        page.post("updateState", encoded("{\"planet\": \"ü\"}"))
        assertEquals("{\"planet\": \"ü\"}", save.readText())
        assertTrue(page.post("loadState").single().contains(encoded("{\"planet\": \"ü\"}")))
        page.post("resetState")
        assertFalse(save.exists())
    }

    @Test
    fun preparesPlaysAndMutesSounds() {
        page.post("prepareSounds", "rumsang")
        assertFalse(music().isPlaying)
        page.post("playSound", "rumsang")
        assertTrue(music().isPlaying)
        page.post("muteSound")
        assertFalse(music().isPlaying)
        assertEquals(0, music().currentPosition)
        page.post("playSound", "rumsang")
        assertFalse(music().isPlaying)
        page.post("unMuteSound")
        page.post("playSound", "rumsang")
        assertTrue(music().isPlaying)
    }

    @Test
    fun playsNothingForASoundWithNoAsset() {
        page.post("playSound", "silence")
        assertFalse(players().containsKey("silence"))
    }

    @Test
    fun playsResetsAndMutesTheMusic() {
        page.post("playMusic", "anything")
        assertTrue(music().isPlaying)
        assertTrue(music().isLooping)
        page.post("resetMusic")
        assertFalse(music().isPlaying)
        assertEquals(0, music().currentPosition)
        page.post("playMusic")
        page.post("muteMusic")
        assertFalse(music().isPlaying)
        page.post("playMusic")
        assertFalse(music().isPlaying)
        page.post("unMuteMusic")
        assertTrue(music().isPlaying)
    }

    @Test
    fun loadsTheSixProducts() {
        val reply = page.post("loadProducts").single()
        val products = JSONArray(JSONTokener(reply.substringAfter("'payload': ").removeSuffix("})")).nextValue() as String)
        assertEquals(6, products.length())
        assertEquals("Small tip", products.getJSONObject(0).getString("name"))
        assertEquals("smallTip", products.getJSONObject(0).getString("identifier"))
        assertEquals("$0.99", products.getJSONObject(0).getString("localPrice"))
        assertEquals("unlockChapter2and3", products.getJSONObject(5).getString("identifier"))
    }

    @Test
    fun purchasesOnlyWhenPaid() {
        page.post("loadProducts")
        assertEquals(listOf(error("cancelled")), page.post("purchaseProduct", "smallTip"))
        assertEquals(listOf(response("[]")), page.post("restorePurchases"))
        BillingClient.paid = true
        assertEquals(listOf(response("success")), page.post("purchaseProduct", "smallTip"))
        assertEquals(listOf(response("success")), page.post("purchaseProduct", "smallTip"))
    }

    @Test
    fun cancelsAPurchaseWhileAnotherRuns() {
        page.post("loadProducts")
        page.send("purchaseProduct", "smallTip", "1")
        page.send("purchaseProduct", "largeTip", "2")
        assertEquals(listOf(response("cancelled", "2"), error("cancelled", "1")), page.scripts())
    }

    @Test
    fun answersAPurchaseErrorWithItsText() {
        page.post("loadProducts")
        page.post("purchaseProduct", "noSuchProduct")
        activity.purchasesHandler!!.onPurchasesUpdated(6, null)
        assertEquals(listOf(response("Purchase error 6")), page.scripts())
    }

    @Test
    fun restoresTheOwnedProducts() {
        assertEquals(listOf(response("[]")), page.post("restorePurchases"))
        page.post("loadProducts")
        BillingClient.paid = true
        page.post("purchaseProduct", "smallTip")
        assertEquals(listOf(response("[smallTip]")), page.post("restorePurchases"))
    }

    @Test
    fun tellsThePageOfBackgroundAndForegroundAndPausesTheMusic() {
        page.post("playMusic")
        controller.pause()
        assertEquals(listOf("var event = new Event(\"didEnterBackground\"); window.dispatchEvent(event)"), page.scripts())
        assertFalse(music().isPlaying)
        controller.resume()
        assertTrue(page.scripts().single().contains("didBecomeActive"))
        assertTrue(music().isPlaying)
    }

    @Test
    fun keepsMutedMusicPausedThroughBackgroundAndForeground() {
        page.post("playMusic")
        page.post("muteMusic")
        controller.pause().resume()
        assertFalse(music().isPlaying)
    }

    @Test
    fun ignoresTheBackButton() {
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun logsThePageConsole() {
        page.webView.webChromeClient!!.onConsoleMessage(ConsoleMessage("hello", "index.html", 3, ConsoleMessage.MessageLevel.LOG))
        assertTrue(ShadowLog.getLogsForTag("PLANETLIFE").any { it.msg == "JS MSG: hello index.html 3" })
    }

    @Test
    fun logsACommandWithNoHandlerAndAnswersNothing() {
        assertEquals(listOf<String>(), page.post("fly"))
        assertTrue(ShadowLog.getLogsForTag("PLANETLIFE").any { it.msg == "Null handler for fly" })
    }
}
