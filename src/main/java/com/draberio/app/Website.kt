/*
 * In-app browser that loads the "url" extra into a JavaScript-enabled WebView and routes each
 * navigation in shouldOverrideUrlLoading. Links containing "?filename" are downloaded with Fuel
 * into the public Downloads folder, social domains and non-http schemes go to external apps,
 * ".pdf" links also open an external viewer, and all other links reload in the same WebView. The
 * progress bar appears on each navigation and hides on page finish, error or external hand-off.
 * Back walks WebView history before closing.
 */
package com.draberio.app

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import java.io.File

class Website: AppCompatActivity() {
    /**
     * Set while a download runs and cleared in its response callback; while it is set, further
     * download links are swallowed without starting another.
     */
    private var blocking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_website)
        val url = intent.getStringExtra("url")
        findViewById<ProgressBar>(R.id.progressBarIcon).visibility = View.VISIBLE
        loadWebView(url)
        findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            checkBackButton()
        }
        findViewById<ImageButton>(R.id.home_button).setOnClickListener {
            closeWebView()
        }
    }

    private fun checkBackButton() {
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            this.closeWebView()
        }
    }

    private fun closeWebView() {
        finish()
    }

    /**
     * The client is installed before the final loadUrl, so the first page's onPageFinished already
     * hides the progress bar shown in onCreate.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun loadWebView(url: String) {
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_DEFAULT
        findViewById<WebView>(R.id.webView).settings.setAppCacheEnabled(true)
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Returning true cancels the WebView's own load, so network URLs that stay in-app are
            // loaded explicitly with view.loadUrl.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                findViewById<ProgressBar>(R.id.progressBarIcon).visibility = View.VISIBLE
                if (URLUtil.isNetworkUrl(url)) {
                    // This check runs first, so a "?filename" URL ending in .pdf is downloaded
                    // rather than opened in a viewer.
                    if (checkDownloadsWebView(url)) {
                        return true
                    }
                    // After the viewer is launched there is no return, so the URL still reaches
                    // view.loadUrl below.
                    if (url.endsWith(".pdf")) {
                        openPdfFile(url)
                    } else if (url.contains("facebook.com") || url.contains("twitter.com") ||
                        url.contains("instagram.com") || url.contains("youtube.com")) {
                        handleSocialMedia(url)
                        return true
                    }
                    view.loadUrl(url)
                    return true
                }
                // Other schemes are opened by an external app
                return handleUrlWithApp(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                findViewById<ProgressBar>(R.id.progressBarIcon).visibility = View.GONE
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView, errorCode: Int,
                description: String, failingUrl: String
            ) {
                findViewById<ProgressBar>(R.id.progressBarIcon).visibility = View.GONE
            }
        }
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    /**
     * Stops the load, steps the WebView back and launches ACTION_VIEW for schemes such as tel: or
     * mailto:. Returns false only when no app handles the URL, and in that case the WebView tries
     * to load it itself.
     */
    fun handleUrlWithApp(url:String):Boolean{
        var load:Boolean = false
        try {
            findViewById<WebView>(R.id.webView).stopLoading()
            findViewById<WebView>(R.id.webView).goBack()
            findViewById<ProgressBar>(R.id.progressBarIcon).visibility = View.GONE
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
            load = true
        } catch (e: ActivityNotFoundException) {}
        return load
    }

    fun handleSocialMedia(url:String){
        findViewById<WebView>(R.id.webView).stopLoading()
        findViewById<WebView>(R.id.webView).goBack()
        findViewById<ProgressBar>(R.id.progressBarIcon).visibility = View.GONE
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse(url),"text/plain")
        startActivity(intent)
    }

    fun openPdfFile(url:String){
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse(url), "application/pdf")
        // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack; if no viewer is
        // installed, the exception is ignored.
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {}
    }

    /**
     * Returns true for every "?filename" URL, even while another download runs, so the caller
     * cancels that navigation; only a link arriving while blocking is false starts a download.
     */
    fun checkDownloadsWebView(url: String): Boolean{
        var download = false
        if (url.contains("?filename")){
            download = true
            if (!blocking) {
                blocking = true
                val (fileName, fileExtension) = this.obtainFileNameAndExtension(url)
                findViewById<ProgressBar>(R.id.progressBarIcon).visibility = View.VISIBLE
                // File.createTempFile inserts random characters between name and extension, so
                // repeated downloads create new files; it needs a name of at least three
                // characters.
                Fuel.download(url)
                    .fileDestination{_,_ -> File.createTempFile(fileName, fileExtension,
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))}
                    .response { result ->
                        blocking = false
                        findViewById<ProgressBar>(R.id.progressBarIcon).visibility = View.GONE
                        val messageCompleted = "¡Archivo descargado con éxito!"
                        val messageFailed = "¡No se pudo realizar la descarga!"
                        val message = if (result is Result.Success) messageCompleted else messageFailed
                        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
                    }
            }
        }
        return download
    }

    /**
     * Takes the text after the last "=" and keeps its last path segment, then splits it at the
     * last dot: "…?filename=docs/report.pdf" gives ("report", ".pdf"). With no dot, lastIndexOf
     * returns -1 and substring throws.
     */
    fun obtainFileNameAndExtension(url: String): Pair<String, String>{
        val fileNameWithExtension = File(url.substring(url.lastIndexOf("=") + 1)).name
        val fileExtension = fileNameWithExtension.substring(fileNameWithExtension.lastIndexOf("."))
        val fileName = fileNameWithExtension.substring(0, fileNameWithExtension.lastIndexOf('.'))
        return Pair(fileName, fileExtension)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is always consumed here; checkBackButton either goes back in WebView history or
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkBackButton()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
