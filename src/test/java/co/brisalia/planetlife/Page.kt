package co.brisalia.planetlife

import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Plays the page's part: posts bridge messages as the page does and collects the scripts the app runs in it. */
class Page(activity: FullscreenActivity) {
    val webView: WebView = activity.findViewById<WebView>(R.id.webview)!!
    private val bridge = shadowOf(webView).getJavascriptInterface("__SWIFT_BRIDGE_COMMANDER") as BridgeCommander
    private var last = shadowOf(webView).lastEvaluatedJavascript

    fun send(command: String, args: String = "", id: String = "7") =
        bridge.postMessage(JSONObject(mapOf("id" to id, "command" to command, "args" to args)).toString())

    /** Runs the main looper task by task and returns each script evaluated in the page since the last call. */
    fun scripts(): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val scripts = mutableListOf<String>()
        while (true) {
            val script = shadowOf(webView).lastEvaluatedJavascript
            if (script !== last) scripts.add(script!!)
            last = script
            if (looper.isIdle) return scripts
            looper.runOneTask()
        }
    }

    fun postMessage(message: String): List<String> {
        bridge.postMessage(message)
        return scripts()
    }

    fun post(command: String, args: String = "", id: String = "7"): List<String> {
        send(command, args, id)
        return scripts()
    }
}
