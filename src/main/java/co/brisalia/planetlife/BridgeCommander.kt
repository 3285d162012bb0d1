/*
 * Routes page JavaScript messages to Kotlin handlers and sends replies, errors and events back
 * into the WebView. postMessage parses a message, finds the handler that add registered under its
 * command name, and runs it on the main thread; handlers reply with the command's id through send,
 * sendEncoded or error.
 */
package co.brisalia.planetlife

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import kotlin.text.Charsets

class BridgeCommander(private val webView: WebView) {
    private val handlers = HashMap<String, (command: BridgeCommand) -> Unit>()

    @JavascriptInterface
    fun postMessage(message: String) {
        val command = BridgeCommand(message)
        // Unknown command names are only logged, so the page gets no response for that id.
        val handler = this.handlers[command.command] ?: return run {
            Log.d("PLANETLIFE", "Null handler for ${command.command}")

        }

        Handler(Looper.getMainLooper()).post {
            handler(command)
        }
    }

    fun add(name: String, handler: (BridgeCommand) -> Unit) {
        // Adding the same name again replaces the earlier handler.
        this.handlers[name] = handler
    }

    fun send(args: String, id: String) {
        Handler(Looper.getMainLooper()).post {
            Log.d("PLANETLIFE", "Sending args: $args, id: $id")
            // quote turns id and args into JavaScript string literals, escaping any quotes inside
            // them.
            webView.evaluateJavascript(
                "window['BridgeCommander'].response({'id': ${JSONObject.quote(id)}, 'payload': ${JSONObject.quote(args)}})",
                null
            )
        }
    }

    fun sendEncoded(args: String, id: String) {
        val data = args.toByteArray(Charsets.UTF_8)
        // Base64 text holds no quote characters, so it is placed between single quotes unescaped.
        val argsEncoded = Base64.encodeToString(data, Base64.NO_WRAP)
        Handler(Looper.getMainLooper()).post {
            Log.d("PLANETLIFE", "Sending args: $args as $argsEncoded, id: $id")
            webView.evaluateJavascript(
                "window['BridgeCommander'].response({'id': ${JSONObject.quote(id)}, 'payload': '$argsEncoded'})",
                null
            )
        }
    }

    fun error(args: String, id: String) {
        val data = args.toByteArray(Charsets.UTF_8)
        val argsEncoded = Base64.encodeToString(data, Base64.NO_WRAP)
        Handler(Looper.getMainLooper()).post {
            webView.evaluateJavascript("window['BridgeCommander'].error({'id': ${JSONObject.quote(id)}, 'payload': '$argsEncoded'})", null)
        }
    }

    fun triggerEvent(name: String) {
        Handler(Looper.getMainLooper()).post {
            webView.evaluateJavascript("var event = new Event(${JSONObject.quote(name)}); window.dispatchEvent(event)", null)
        }
    }
}
