/*
 * Logs each JavaScript console message with its source and line number, then lets the default
 * WebChromeClient handling decide the return value.
 */
package co.brisalia.planetlife

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class ChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        Log.d("PLANETLIFE", "JS MSG: ${consoleMessage?.message()} ${consoleMessage?.sourceId()} ${consoleMessage?.lineNumber()}")
        return super.onConsoleMessage(consoleMessage)
    }
}
