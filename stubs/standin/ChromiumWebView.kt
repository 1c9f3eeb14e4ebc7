// Stand-in for the browser inside android.webkit.WebView: a Robolectric shadow that hands on to
// Debian's headless Chromium through Selenium's ChromeDriver (/usr/bin/chromedriver,
// /usr/bin/chromium; nothing is downloaded). Every host name maps to 127.0.0.1, where the local
// stand-in server answers. Registered in robolectric.properties for the tests and the start.
package standin

import android.webkit.ValueCallback
import android.webkit.WebView
import org.openqa.selenium.JavascriptExecutor
import org.openqa.selenium.PageLoadStrategy
import org.openqa.selenium.chrome.ChromeDriver
import org.openqa.selenium.chrome.ChromeOptions
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ChromiumWebView : ShadowWebView() {
    private var driver: ChromeDriver? = null

    private fun browser(): ChromeDriver = driver ?: run {
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver")
        val options = ChromeOptions().setBinary("/usr/bin/chromium").addArguments(
            "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
            "--host-resolver-rules=MAP * 127.0.0.1", "--ignore-certificate-errors", "--window-size=1280,900",
        )
        options.setPageLoadStrategy(PageLoadStrategy.NORMAL)
        ChromeDriver(options).also { d -> driver = d; live += d }
    }

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        try { browser().get(url) } catch (e: Exception) { }
    }

    /** Runs the script in the page; the callback gets the JSON text of its value, as Android gives it. */
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        val json = try {
            (browser() as JavascriptExecutor).executeScript(
                "var v = eval(arguments[0]); return v === undefined ? 'null' : JSON.stringify(v);", script) as String?
        } catch (e: Exception) { "null" }
        callback?.onReceiveValue(json ?: "null")
    }

    @Implementation
    override fun getUrl(): String? = driver?.currentUrl ?: super.getUrl()

    @Implementation
    protected fun stopLoading() {}

    @Implementation
    override fun destroy() {
        driver?.let { live -= it; it.quit() }
        driver = null
        super.destroy()
    }

    companion object {
        /** Browsers of WebViews not yet destroyed. */
        internal val live = java.util.Collections.synchronizedSet(HashSet<ChromeDriver>())

        init { Runtime.getRuntime().addShutdownHook(Thread { quitBrowsers() }) }

        /** Between tests: browsers whose WebView was never destroyed are closed. */
        @org.robolectric.annotation.Resetter
        @JvmStatic
        fun quitBrowsers() {
            synchronized(live) { live.toList() }.forEach { try { it.quit() } catch (e: Exception) { } }
            live.clear()
        }
    }
}
