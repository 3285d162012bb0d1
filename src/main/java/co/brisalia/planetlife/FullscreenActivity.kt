/*
 * Hosts a full-screen WebView that runs a bundled HTML game and answers its requests through a
 * BridgeCommander exposed to the page as a JavaScript interface. Each handler registered in
 * onCreate either reads or writes one save file in filesDir, drives SoundPlayer, or goes through
 * PurchasesHandler, and replies using the request's id. The lifecycle callbacks forward background
 * and foreground events to the page and pause or restart enabled music. The purchase handlers use
 * the PurchasesHandler that loadProducts stores, so loadProducts has to run before them.
 */
package co.brisalia.planetlife

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.webkit.WebView
import java.io.File
import org.json.JSONArray

class FullscreenActivity : AppCompatActivity() {

    private var bridgeCommander: BridgeCommander? = null

    var purchasesHandler: PurchasesHandler? = null
    var isPurchasing = false

    lateinit var soundPlayer: SoundPlayer

    /**
     * Lazy so the lookup happens after setContentView has inflated the layout; the !! throws if
     * the layout has no view with this id.
     */
    private val webview: WebView by lazy { findViewById<WebView>(R.id.webview)!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        supportActionBar?.hide()

        val bridge = BridgeCommander(webview)
        bridgeCommander = bridge

        webview.settings.javaScriptEnabled = true

        // The page reaches the bridge under this exact JavaScript name, so renaming it breaks
        // every call from the game.
        webview.addJavascriptInterface(bridge, "__SWIFT_BRIDGE_COMMANDER")
        webview.webChromeClient = ChromeClient()

        webview.loadUrl("file:///android_asset/Game/index.html")
        // Stays hidden until the game has loaded its state
        webview.visibility = View.GONE

        Log.d("PLANETLIFE", "Game launched")

        soundPlayer = SoundPlayer(this)

        // Making the WebView visible here means the game appears only after this request is
        // answered, with either the saved text or an empty object.
        bridge.add("loadState") {
            if (!File(filesDir, "savegame.json").exists()) {
                Log.d("PLANETLIFE", "File doesn't exist, returning empty dictionary")
                // An empty JSON object tells the game there is no saved state yet.
                bridge.sendEncoded("{}", it.id)
            }
            else {
                val data = File(filesDir, "savegame.json").readText()
                bridge.sendEncoded(data, it.id)
            }
            webview.visibility = View.VISIBLE
        }

        bridge.add("updateState") {
            // Replaces the whole save with the decoded argument each time; nothing is merged with
            // the previous contents.
            File(filesDir, "savegame.json").writeText(it.argsDecoded())
        }

        bridge.add("resetState") {
            if (File(filesDir, "savegame.json").exists())
                File(filesDir, "savegame.json").delete()
        }

        bridge.add("prepareSounds") {
            soundPlayer.prepare(it.args)
        }

        // Sound
        bridge.add("playSound") {
            soundPlayer.play(it.args, SoundPlayer.Type.Sound)
        }

        bridge.add("muteSound") {
            soundPlayer.setEnabled(SoundPlayer.Type.Sound, false)
        }

        bridge.add("unMuteSound") {
            soundPlayer.setEnabled(SoundPlayer.Type.Sound, true)
        }

        // Music
        bridge.add("playMusic") {
            // The arguments are ignored and the same single track name is always played.
            soundPlayer.play("rumsang", SoundPlayer.Type.Music)
        }

        bridge.add("resetMusic") {
            soundPlayer.reset("rumsang")
        }

        bridge.add("muteMusic") {
            soundPlayer.setEnabled(SoundPlayer.Type.Music, false)
        }

        bridge.add("unMuteMusic") {
            soundPlayer.setEnabled(SoundPlayer.Type.Music, true)
        }

        // Purchases

        bridge.add("loadProducts") {
            // Each call builds a new handler and replaces the stored one. Products are sent back
            // as one JSON array when productsCallback is invoked.
            val handler = PurchasesHandler(this@FullscreenActivity)

            handler.errorCallback = {
                Log.d("PLANETLIFE", "Handler error: $it")
            }

            handler.productsCallback = { products ->
                Log.d("PLANETLIFE", "Handler products: $products")
                val productsJSON = products.map {
                    handler.productToJSON(it)
                }
                bridge.send(JSONArray(productsJSON).toString(), it.id)
            }

            handler.start()
            purchasesHandler = handler
        }

        bridge.add("purchaseProduct") {
            // Only one purchase runs at a time; a request made while another is pending is
            // answered with "cancelled" straight away.
            if (isPurchasing) {
                bridge.send("cancelled", it.id)
                return@add
            }

            // The callback is set again for each purchase, so its reply goes to the id of the
            // latest request.
            purchasesHandler?.let { handler ->
                handler.purchaseCallback = { result ->
                    isPurchasing = false
                    Log.d("PLANETLIFE", "PurchaseCallback for $it: $result")
                    when (result) {
                        is PurchasesHandler.PurchaseResult.cancelled -> {
                            // A cancellation goes through bridge.error, while a store error is
                            // passed through send with its text.
                            bridge.error("cancelled", it.id)
                        }
                        is PurchasesHandler.PurchaseResult.error -> {
                            bridge.send(result.error, it.id)
                        }
                        is PurchasesHandler.PurchaseResult.success -> {
                            bridge.send("success", it.id)
                        }
                    }
                }
            }

            Log.d("PLANETLIFE", "Purchase $it")
            // This flag is cleared only inside purchaseCallback, so later purchases are refused
            // until a result arrives.
            isPurchasing = true
            purchasesHandler?.purchase(it.args)
        }

        bridge.add("restorePurchases") {
            val purchases = purchasesHandler?.getPurchases()
            // Joins the entries into a bracketed list. For example, entries a and b become "[a,
            // b]". With no handler or no purchases, the reply is "[]".
            if (purchases != null && !purchases.isEmpty())
                bridge.send("[${purchases.joinToString(", ")}]", it.id)
            else
                bridge.send("[]", it.id)
        }
    }

    override fun onPause() {
        super.onPause()
        bridgeCommander?.triggerEvent("didEnterBackground")

        // Music is paused and restarted only while it is enabled, so muted music stays silent on
        // resume.
        if (soundPlayer.typeEnabled(SoundPlayer.Type.Music))
            soundPlayer.pauseAll(SoundPlayer.Type.Music)
    }

    override fun onResume() {
        super.onResume()
        bridgeCommander?.triggerEvent("didBecomeActive")

        if (soundPlayer.typeEnabled(SoundPlayer.Type.Music))
            soundPlayer.startAll(SoundPlayer.Type.Music)
    }

    // Overriding so the "back" button wouldn't work
    override fun onBackPressed() {

    }
}
