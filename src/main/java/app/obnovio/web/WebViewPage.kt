package app.obnovio.web

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import app.obnovio.services.BrowserPage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONArray

// A BrowserPage backed by an off-screen Android WebView that presents itself as desktop Safari.
class WebViewPage(context: Context) : BrowserPage {
    /**
     * Application context keeps this long-lived WebView from holding on to an Activity.
     */
    private val webView: WebView = WebView(context.applicationContext).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.userAgentString =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like" +
            " Gecko) Version/18.0 Safari/605.1.15"
        // Images are neither loaded nor fetched, so only the page's markup and scripts come over
        // the network.
        settings.loadsImagesAutomatically = false
        settings.blockNetworkImage = true
        // Wide viewport with overview mode lays the page out at its desktop width inside the fixed
        // frame.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        webViewClient = WebViewClient()

        // The WebView is never attached to a view hierarchy, so give it a fixed
        // desktop-sized frame to render into.
        measure(
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
        )
        layout(0, 0, 1280, 900)
    }

    @Volatile private var closed = false

    override suspend fun load(url: String): Boolean = withContext(Dispatchers.Main) {
        // After close, loads are silently ignored.
        if (!closed) webView.loadUrl(url)
        !closed
    }

    override suspend fun eval(script: String): String? = withContext(Dispatchers.Main) {
        if (closed) return@withContext null
        suspendCancellableCoroutine { cont ->
            try {
                // A late result after cancellation is dropped rather than resuming twice.
                webView.evaluateJavascript(script) { raw ->
                    if (cont.isActive) cont.resume(decode(raw))
                }
            } catch (_: Exception) {
                // A throwing evaluateJavascript resolves to null instead of propagating.
                if (cont.isActive) cont.resume(null)
            }
        }
    }

    override suspend fun currentUrl(): String? = withContext(Dispatchers.Main) {
        if (closed) null else webView.url
    }

    // Idempotent: only actually destroy once.
    @Synchronized override fun close() {
        if (closed) return
        closed = true
        // Teardown is posted to the main thread, where the WebView lives, because close may run
        // elsewhere; the view's own post would wait for a window it never gets. The flag is set
        // first so later calls return early.
        Handler(Looper.getMainLooper()).post {
            webView.stopLoading()
            webView.destroy()
        }
    }

    // evaluateJavascript hands back a JSON-encoded result as a string.
    private fun decode(raw: String?): String? {
        // Only string results are decoded; numbers, objects and null give null. For example, raw
        // "a\"b" becomes a"b.
        if (raw == null || !raw.startsWith("\"")) return null
        // JSONArray gives escape-correct unescaping for the wrapped string value.
        return try { JSONArray("[$raw]").getString(0) } catch (_: Exception) { null }
    }
}
