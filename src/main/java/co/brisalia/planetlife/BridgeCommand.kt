/*
 * Parses a JSON message into id, command and Base64 args; argsDecoded turns args into UTF-8 text.
 */
package co.brisalia.planetlife

import android.util.Base64
import org.json.JSONObject
import kotlin.text.Charsets

class BridgeCommand(string: String) : JSONObject(string) {
    /**
     * getString throws JSONException when a key is missing.
     */
    val id: String = this.getString("id")
    val command: String = this.getString("command")
    val args: String = this.getString("args")

    fun argsDecoded() : String {
        val decoded = Base64.decode(this.args, Base64.NO_WRAP)
        return String(decoded, Charsets.UTF_8)
    }
}
