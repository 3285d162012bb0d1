package co.brisalia.planetlife

import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Starts the app in Robolectric, its host, as a phone would, and plays the page's part: posts each line of
 * the file that -Dmessages names to the bridge, then prints the app's log and each script it runs in the page.
 * Left out of the plain test run: mvn -q test -Dtest=Launch -Dmessages=FILE
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        val controller = Robolectric.buildActivity(FullscreenActivity::class.java).create().start().resume()
        val page = Page(controller.get())
        page.scripts().forEach { println("JS: $it") }
        File(System.getProperty("messages")).readLines().filter { it.isNotBlank() }.forEach { message ->
            page.postMessage(message).forEach { println("JS: $it") }
        }
        println("View: " + if (page.webView.visibility == View.VISIBLE) "visible" else "hidden")
        controller.pause().stop().destroy()
        page.scripts().forEach { println("JS: $it") }
    }
}
