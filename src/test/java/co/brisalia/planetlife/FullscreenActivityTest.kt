package co.brisalia.planetlife

import android.media.MediaPlayer
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FullscreenActivityTest {
    private lateinit var controller: ActivityController<FullscreenActivity>
    private lateinit var activity: FullscreenActivity
    private lateinit var webView: WebView

    @Before
    fun start() {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(2000, 0) }
        BillingClient.catalogue.clear()
        BillingClient.owned.clear()
        BillingClient.purchaseResponse = 3
        controller = Robolectric.buildActivity(FullscreenActivity::class.java).setup()
        activity = controller.get()
        webView = activity.findViewById<WebView>(R.id.webview)!!
    }

    /** Posts a command as the page does and returns the script that the activity last ran in the page. */
    private fun post(command: String, args: String = "", id: String = "7"): String? {
        val bridge = shadowOf(webView).getJavascriptInterface("__SWIFT_BRIDGE_COMMANDER") as BridgeCommander
        bridge.postMessage(JSONObject(mapOf("id" to id, "command" to command, "args" to args)).toString())
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    private fun response(payload: String) = "window['BridgeCommander'].response({'id': \"7\", 'payload': ${JSONObject.quote(payload)}})"

    private fun encoded(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    @Suppress("UNCHECKED_CAST")
    private fun player(name: String): MediaPlayer {
        val players = SoundPlayer::class.java.getDeclaredField("players").apply { isAccessible = true }
        return (players.get(activity.soundPlayer) as Map<String, MediaPlayer>).getValue(name)
    }

    private fun sell(vararg skus: String) {
        skus.forEach { BillingClient.catalogue.add(SkuDetails(it, "Title of $it", "1,00 €")) }
        post("loadProducts")
    }

    @Test
    fun startsTheGameHiddenUntilItsStateIsLoaded() {
        assertFalse(activity.supportActionBar!!.isShowing)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.webChromeClient is ChromeClient)
        assertEquals("file:///android_asset/Game/index.html", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, webView.visibility)
        post("loadState")
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun savesLoadsAndResetsTheGame() {
        val save = File(activity.filesDir, "savegame.json")
        assertEquals("window['BridgeCommander'].response({'id': \"7\", 'payload': '${encoded("{}")}'})", post("loadState"))
        post("updateState", encoded("{\"planet\": \"ü\"}"))
        assertEquals("{\"planet\": \"ü\"}", save.readText())
        assertTrue(post("loadState")!!.contains(encoded("{\"planet\": \"ü\"}")))
        post("resetState")
        assertFalse(save.exists())
    }

    @Test
    fun playsAndMutesSounds() {
        post("playSound", "rumsang")
        assertTrue(player("rumsang").isPlaying)
        post("muteSound")
        assertFalse(player("rumsang").isPlaying)
        assertEquals(0, player("rumsang").currentPosition)
        post("playSound", "rumsang")
        assertFalse(player("rumsang").isPlaying)
        post("unMuteSound")
        post("playSound", "rumsang")
        assertTrue(player("rumsang").isPlaying)
    }

    @Test
    fun playsResetsAndMutesTheMusic() {
        post("playMusic", "anything")
        assertTrue(player("rumsang").isPlaying)
        assertTrue(player("rumsang").isLooping)
        post("resetMusic")
        assertFalse(player("rumsang").isPlaying)
        assertEquals(0, player("rumsang").currentPosition)
        post("playMusic")
        post("muteMusic")
        assertFalse(player("rumsang").isPlaying)
        post("unMuteMusic")
        assertTrue(player("rumsang").isPlaying)
    }

    @Test
    fun loadsTheProductsThatTheStoreSells() {
        BillingClient.catalogue.add(SkuDetails("other", "Other", "2,00 €"))
        sell("small_tip", "unlock_chapter_2_and_3")
        val products = JSONArray(JSONObject(shadowOf(webView).lastEvaluatedJavascript!!
            .substringAfter("response(").substringBeforeLast(")")).getString("payload"))
        assertEquals(2, products.length())
        assertEquals("Title of small_tip", products.getJSONObject(0).getString("name"))
        assertEquals("smallTip", products.getJSONObject(0).getString("identifier"))
        assertEquals("1,00 €", products.getJSONObject(0).getString("localPrice"))
        assertEquals("unlockChapter2and3", products.getJSONObject(1).getString("identifier"))
    }

    @Test
    fun answersEachPurchaseResult() {
        sell("small_tip")
        assertEquals(response("Purchase error 3"), post("purchaseProduct", "smallTip"))
        BillingClient.purchaseResponse = 1
        assertEquals("window['BridgeCommander'].error({'id': \"7\", 'payload': '${encoded("cancelled")}'})",
            post("purchaseProduct", "smallTip"))
        BillingClient.purchaseResponse = 7
        assertEquals(response("success"), post("purchaseProduct", "smallTip"))
    }

    @Test
    fun cancelsAPurchaseWhileAnotherRuns() {
        sell("small_tip")
        val before = shadowOf(webView).lastEvaluatedJavascript
        assertEquals(before, post("purchaseProduct", "noSuchProduct"))
        BillingClient.purchaseResponse = 0
        assertEquals(response("cancelled"), post("purchaseProduct", "smallTip"))
    }

    @Test
    fun restoresTheOwnedProducts() {
        assertEquals(response("[]"), post("restorePurchases"))
        sell("small_tip", "large_tip")
        BillingClient.purchaseResponse = 0
        post("purchaseProduct", "smallTip")
        assertEquals(response("[smallTip]"), post("restorePurchases"))
    }

    @Test
    fun tellsThePageOfBackgroundAndForegroundAndPausesTheMusic() {
        post("playMusic")
        controller.pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("var event = new Event(\"didEnterBackground\"); window.dispatchEvent(event)", shadowOf(webView).lastEvaluatedJavascript)
        assertFalse(player("rumsang").isPlaying)
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript!!.contains("didBecomeActive"))
        assertTrue(player("rumsang").isPlaying)
    }

    @Test
    fun keepsTheMusicMutedThroughBackgroundAndForeground() {
        post("playMusic")
        post("muteMusic")
        controller.pause().resume()
        assertFalse(player("rumsang").isPlaying)
    }

    @Test
    fun ignoresTheBackButton() {
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun logsThePageConsole() {
        webView.webChromeClient!!.onConsoleMessage(ConsoleMessage("hello", "index.html", 3, ConsoleMessage.MessageLevel.LOG))
        assertTrue(ShadowLog.getLogsForTag("PLANETLIFE").any { it.msg == "JS MSG: hello index.html 3" })
    }

    @Test
    fun logsACommandWithNoHandlerAndDoesNotAnswer() {
        val before = shadowOf(webView).lastEvaluatedJavascript
        assertEquals(before, post("fly"))
        assertTrue(ShadowLog.getLogsForTag("PLANETLIFE").any { it.msg == "Null handler for fly" })
    }
}
