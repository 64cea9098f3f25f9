/*
 * Robolectric tests for the in-app browser screen, which is reached as a user reaches it. open()
 * launches the app, marks the network as Wi-Fi, clicks the main website button and starts the
 * intent that the click produced. The view getters look the views up on every use, so they follow
 * site after open() reassigns it. follow() plays a link tap through the WebViewClient, whose true
 * answer means the screen handled the link itself. The download test serves files from a local
 * HTTP server and polls for the toast that each download posts.
 */
package com.draberio.app

import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class WebsiteTest {
    private val home = "https://www.utility.example/"
    private lateinit var site: Website
    private val web get() = site.findViewById<WebView>(R.id.webView)
    private val spinner get() = site.findViewById<ProgressBar>(R.id.progressBarIcon).visibility
    private fun follow(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)

    /** Opens the main website from the main screen, online, as a user does. */
    private fun open() {
        val main = Start.launch()
        // Set before the click, since the button checks connectivity at that moment.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        main.findViewById<View>(R.id.button_main_website).performClick()
        site = Start.start(shadowOf(main).nextStartedActivity) as Website
    }

    @Test
    fun browsesThePageAndGoesBackOrCloses() {
        open()
        assertEquals(home, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled && web.settings.useWideViewPort)
        // The spinner shows while a page loads and hides when it finishes or fails with an error.
        assertEquals(View.VISIBLE, spinner)
        shadowOf(web).webViewClient.onPageFinished(web, home)
        assertEquals(View.GONE, spinner)
        assertTrue(follow("${home}pagos"))
        assertEquals(View.VISIBLE, spinner)
        @Suppress("DEPRECATION")
        shadowOf(web).webViewClient.onReceivedError(web, -2, "offline", "${home}pagos")
        assertEquals(View.GONE, spinner)

        // With two history entries, the back button goes back once instead of closing; the
        // assertions then require the back key to finish the screen.
        shadowOf(web).pushEntryToHistory(home)
        shadowOf(web).pushEntryToHistory("${home}pagos")
        site.findViewById<View>(R.id.back_button).performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(site.isFinishing)
        assertTrue(site.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(site.isFinishing)

        // A new screen is opened because the previous one is finishing.
        open()
        site.findViewById<View>(R.id.home_button).performClick()
        assertTrue(site.isFinishing)
    }

    @Test
    fun linksGoWhereTheirRulesSend() {
        open()
        val pdf = "${home}tarifas.pdf"
        assertTrue(follow(pdf))
        // A PDF link starts a viewer intent of PDF type with FLAG_ACTIVITY_NO_HISTORY as its only
        // flag, and it also loads the link in the WebView.
        val viewer = shadowOf(site).nextStartedActivity
        assertEquals("application/pdf", viewer.type)
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, viewer.flags)
        assertEquals(pdf, shadowOf(web).lastLoadedUrl)

        // A link to this host starts a text/plain intent and leaves the WebView on the PDF.
        assertTrue(follow("https://www.youtube.com/watch?v=1"))
        assertEquals("text/plain", shadowOf(site).nextStartedActivity.type)
        assertEquals(pdf, shadowOf(web).lastLoadedUrl)

        assertTrue(follow("${home}contacto"))
        assertEquals("${home}contacto", shadowOf(web).lastLoadedUrl)

        // Phone links open through ACTION_VIEW with the tel: URI unchanged.
        assertTrue(follow("tel:+34900000000"))
        val call = shadowOf(site).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, call.action)
        assertEquals("tel:+34900000000", call.dataString)

        // A scheme that no installed app handles is answered false and the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertFalse(follow("whatsapp://send?text=hola"))
        assertFalse(site.isFinishing)
        // A PDF without a viewer still loads here.
        assertTrue(follow("${home}otra.pdf"))
        assertEquals("${home}otra.pdf", shadowOf(web).lastLoadedUrl)
    }

    /**
     * Polls up to 100 times, 50 ms apart, about five seconds in all; each round idles the main
     * looper so a toast posted from the download runs, and it answers null if none appears.
     */
    private fun toast(): String? {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun downloadSavesTheFileAndToastsTheOutcome() {
        val body = "%PDF-1.4 recibo".toByteArray()
        val requests = AtomicInteger()
        // Port 0 lets the system pick a free port, read back below from server.address; a backlog
        // of 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/file") {
            requests.incrementAndGet()
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        server.start()
        try {
            open()
            val base = "http://127.0.0.1:${server.address.port}"
            // Two downloads asked for back to back must reach the server only once and leave a
            // single file.
            assertTrue(follow("$base/file?filename=docs/recibo.pdf"))
            assertTrue(follow("$base/file?filename=docs/otro.pdf"))
            assertEquals("¡Archivo descargado con éxito!", toast())
            assertEquals(1, requests.get())
            assertEquals(View.GONE, spinner)
            val file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.single()
            // The saved name is the last segment of the filename parameter with digits inserted
            // before the extension, so docs/recibo.pdf becomes recibo, then digits, then .pdf.
            assertTrue(file.name, file.name.matches(Regex("recibo\\d+\\.pdf")))
            assertArrayEquals(body, file.readBytes())

            // Cleared so toast() waits for this download's toast instead of answering the old one.
            ShadowToast.reset()
            // No context serves /missing, so the server answers 404 and the failure toast must
            // show.
            assertTrue(follow("$base/missing?filename=docs/recibo.pdf"))
            assertEquals("¡No se pudo realizar la descarga!", toast())
            ShadowToast.reset()
            // After a failure, a new download is fetched again, which makes two requests in all.
            assertTrue(follow("$base/file?filename=docs/recibo.pdf"))
            assertEquals("¡Archivo descargado con éxito!", toast())
            assertEquals(2, requests.get())
        } finally {
            // Stops the server at once, even when an assertion failed.
            server.stop(0)
        }
    }
}
