/*
 * Shows an agreement page in a WebView, picking its address by a key passed in the launch intent.
 * onCreate reads the extras, then initPage sets up the WebView. It either loads the address stored
 * in PowerPrefs under that key, or fetches the agreement list from the server, stores each address
 * and then loads it, using a fixed error address when none is found. The WebViewClient handles
 * payment links itself and writes the saved token into localStorage of finished pages that share
 * scheme, host and port with the stored agreement address. The fetch runs in agreementJob, which
 * onDestroy cancels.
 */
package com.xt.powersave.relaxed.ui.web

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.apix.RelaxApiClientBuilder
import com.xt.powersave.relaxed.util.ActivityCollector
import com.xt.powersave.relaxed.util.PowerPrefs
import com.xt.powersave.relaxed.util.SharedPrefs
import com.xt.powersave.relaxed.util.StatusBarUtil
import com.xt.powersave.relaxed.util.ToastUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 展示协议等网页内容的 WebView 页面
 */
class RelaxH5Activity : AppCompatActivity() {

    /**
     * Holds an agreement key such as "user_agreement", not a web address; it picks both the
     * PowerPrefs entry and the branch in initPage, loadAgreement and isAgreementPage.
     */
    private var url: String? = null
    private var title: String? = null
    /**
     * Zero means the list is always fetched first; any other value tries the stored address before
     * fetching.
     */
    private var type: Int = 0

    /**
     * Set after the first injection through evaluateJavascript, so later matching pages on API 19+
     * are not injected again; the older loadUrl path neither reads nor sets it.
     */
    var tokenInjected = false


    private val chromeClient = object : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            // The header takes the page's own title whenever the page reports one, so it replaces
            // whatever the title extra held.
            findViewById<TextView>(R.id.tv_title).text = title
        }
    }

    private var redirectUrl: String? = null
    private var agreementJob: Job? = null

    private val webClient = object : WebViewClient() {

        // Every branch returns true, so the WebView never loads a URL on its own: this method
        // loads it explicitly, hands it to another app, or goes back.
        override fun shouldOverrideUrlLoading(wv: WebView, url: String): Boolean {
            try {
                if (url.startsWith("https://wx.tenpay.com/cgi-bin")) {
                    // Null when the payment URL has no such query parameter; this class does not
                    // read it again.
                    redirectUrl = Uri.parse(url).getQueryParameter("redirect_url")
                    val map = HashMap<String, String>()
                    map["Referer"] = "https://pay.example/"
                    // Loading it here is what lets the request carry the extra Referer header,
                    // which returning false would not add.
                    findViewById<WebView>(R.id.webView).loadUrl(url, map)
                    return true
                } else if (url.startsWith("weixin://wap/pay?")) {
                    val action = Intent()
                    action.action = Intent.ACTION_VIEW
                    action.data = Uri.parse(url)
                    // Throws when no installed app handles the scheme; the catch below then shows
                    // a toast and steps back in the WebView history.
                    startActivity(action)
                    return true
                }
                findViewById<WebView>(R.id.webView).loadUrl(url)
            } catch (e: Exception) {
                ToastUtil.show("检测到您还未安装微信")
                findViewById<WebView>(R.id.webView).goBack()
            }
            return true
        }

        override fun onReceivedSslError(
            view: WebView?,
            sslErrorHandler: SslErrorHandler,
            e: SslError?
        ) {
            // Cancelling aborts the load of any page whose certificate check fails.
            sslErrorHandler.cancel()
        }

        override fun onPageFinished(view: WebView?, s: String?) {
            // Pages on other origins never receive the token.
            if (!isAgreementPage(s)) {
                return
            }
            // evaluateJavascript exists from API 19; older devices run the same script as a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!tokenInjected) {
                    findViewById<WebView>(R.id.webView).evaluateJavascript(
                        "window.localStorage.setItem('token','${
                            SharedPrefs.getInstance().get("token")
                        }');", null
                    )
                    tokenInjected = true
                }
            } else {
                // This path does not consult tokenInjected, so it runs on every finished matching
                // page.
                findViewById<WebView>(R.id.webView).loadUrl(
                    "javascript:(function(){window.localStorage.setItem('token','${
                        SharedPrefs.getInstance().get("token")
                    }')})()"
                )
            }
        }

    }

    private fun isAgreementPage(pageUrl: String?): Boolean {
        // Only the four agreement keys qualify; a null key or any other value returns false.
        val key = url ?: return false
        if (key !in listOf("user_agreement", "privacy_agreement", "sdk_list_agreement", "detailed_list_agreement")) {
            return false
        }
        val base = PowerPrefs.getString(key)
        if (base.isNullOrEmpty() || pageUrl.isNullOrEmpty()) {
            return false
        }
        val baseUri = Uri.parse(base)
        val pageUri = Uri.parse(pageUrl)
        // A stored address without a host never matches.
        val host = baseUri.host ?: return false
        // Scheme and host compare ignoring case, and ports compare exactly. Uri reports -1 for an
        // absent port, so a stored address with no port matches only pages that also give none.
        return baseUri.scheme.equals(pageUri.scheme, true) &&
            host.equals(pageUri.host, true) &&
            baseUri.port == pageUri.port
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
        try {
            // Any exception from forcing portrait is ignored, and the page still opens.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (_: Exception) {
        }
        // Registered here and removed again in onDestroy.
        ActivityCollector.getInstance().addActivity(this)
        initStatusBar()
        initIntent()
    }


    fun initStatusBar() {
        ImmersionBar.with(this).statusBarDarkFont(true)
            .statusBarColor(R.color.color_FFFFFF).init()
    }

    /**
     * Missing keys give an empty url and type 0. An empty url matches no agreement key: with type
     * 0 the fetch ends on the error address, and with another type nothing is loaded.
     */
    protected fun readExtras(extras: Bundle) {
        url = extras.getString("url", "")
        title = extras.getString("title", "")
        type = extras.getInt("type", 0)
    }

    protected fun initPage() {
        StatusBarUtil.setPaddingSmart(this, findViewById(R.id.rl_top))
        StatusBarUtil.setLightMode(this, false)

        // Must come before any load so the clients and settings apply to the first page.
        initWebView()

        // type 为 0 时先拉取协议列表，否则优先加载已缓存的协议地址
        if (type != 0) {
            // Keys outside the four listed fall through, and nothing is loaded.
            when (url) {
                "user_agreement" ->
                    if (PowerPrefs.getString("user_agreement").isNullOrEmpty()) getAgreementList() else findViewById<WebView>(
                        R.id.webView
                    )?.loadUrl(
                        PowerPrefs.getString("user_agreement")
                    )
                "privacy_agreement" -> if (PowerPrefs.getString("privacy_agreement").isNullOrEmpty()) getAgreementList() else findViewById<WebView>(
                    R.id.webView
                )?.loadUrl(
                    PowerPrefs.getString("privacy_agreement")
                )
                "sdk_list_agreement" -> if (PowerPrefs.getString("sdk_list_agreement").isNullOrEmpty()) getAgreementList() else findViewById<WebView>(
                    R.id.webView
                )?.loadUrl(
                    PowerPrefs.getString("sdk_list_agreement")
                )
                "detailed_list_agreement" -> if (PowerPrefs.getString("detailed_list_agreement").isNullOrEmpty()) getAgreementList() else findViewById<WebView>(
                    R.id.webView
                )?.loadUrl(
                    PowerPrefs.getString("detailed_list_agreement")
                )
            }
        } else {
            getAgreementList()
        }
        initBackClick()
    }

    /**
     * Maps protocolType 1 to privacy, 2 to user, 7 to the SDK list and 8 to the detailed list;
     * other types and null entries are skipped. A non-200 code, null data or any exception but a
     * cancellation still ends in loadAgreement, which falls back to the stored values.
     */
    private fun getAgreementList() {
        // Runs on the main dispatcher, so loadAgreement touches the WebView on the UI thread. The
        // scope is not tied to the activity, so the job is kept for onDestroy to cancel.
        agreementJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val service = RelaxApiClientBuilder(2).build()
                val result = service.fetchAgreementConfig()
                if (result.code == 200 && result.data != null) {
                    // Entries are written in order, so a later entry with the same protocolType
                    // overwrites an earlier one.
                    val list = result.data!!
                    for (protocolBean in list) {
                        if (protocolBean?.protocolType == 1)
                            PowerPrefs.put(
                                "privacy_agreement",
                                protocolBean.protocolUrl
                            )
                        if (protocolBean?.protocolType == 2)
                            PowerPrefs.put(
                                "user_agreement",
                                protocolBean.protocolUrl
                            )
                        if (protocolBean?.protocolType == 7)
                            PowerPrefs.put(
                                "sdk_list_agreement",
                                protocolBean.protocolUrl
                            )
                        if (protocolBean?.protocolType == 8)
                            PowerPrefs.put(
                                "detailed_list_agreement",
                                protocolBean.protocolUrl
                            )
                    }
                }
                // Also reached when the code is not 200, so addresses stored by an earlier fetch
                // are still used.
                loadAgreement()
            } catch (e: Exception) {
                // A cancelled job (the page is closed) loads nothing.
                if (e !is CancellationException) loadAgreement()
            }
        }
    }

    private fun loadAgreement() {
        // Each known key loads its stored address if one exists and the error address otherwise;
        // an unknown or null key also goes to the error address.
        when (url) {
            "user_agreement" ->
                if (PowerPrefs.getString("user_agreement").isNullOrEmpty()) findViewById<WebView>(
                    R.id.webView
                )?.loadUrl("https://error/") else findViewById<WebView>(
                    R.id.webView
                )?.loadUrl(
                    PowerPrefs.getString("user_agreement")
                )
            "privacy_agreement" -> if (PowerPrefs.getString("privacy_agreement").isNullOrEmpty()) findViewById<WebView>(
                R.id.webView
            )?.loadUrl("https://error/") else findViewById<WebView>(
                R.id.webView
            )?.loadUrl(
                PowerPrefs.getString("privacy_agreement")
            )
            "sdk_list_agreement" -> if (PowerPrefs.getString("sdk_list_agreement").isNullOrEmpty()) findViewById<WebView>(
                R.id.webView
            )?.loadUrl("https://error/") else findViewById<WebView>(
                R.id.webView
            )?.loadUrl(
                PowerPrefs.getString("sdk_list_agreement")
            )
            "detailed_list_agreement" -> if (PowerPrefs.getString("detailed_list_agreement").isNullOrEmpty()) findViewById<WebView>(
                R.id.webView
            )?.loadUrl("https://error/") else findViewById<WebView>(
                R.id.webView
            )?.loadUrl(
                PowerPrefs.getString("detailed_list_agreement")
            )
            else -> findViewById<WebView>(R.id.webView)?.loadUrl("https://error/")
        }
    }


    private fun initWebView() {
        val webSettings = findViewById<WebView>(R.id.webView).settings
        webSettings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).webViewClient = webClient
        findViewById<WebView>(R.id.webView).webChromeClient = chromeClient
        // Every load goes to the network, so the current agreement text is shown rather than a
        // cached copy.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.setSupportZoom(true)
        webSettings.useWideViewPort = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.displayZoomControls = true
        webSettings.defaultFontSize = 12
    }

    override fun onResume() {
        super.onResume()

        // resumeTimers acts on all WebViews in the process, not only this one.
        findViewById<WebView>(R.id.webView).resumeTimers()
        findViewById<WebView>(R.id.webView).onResume()
    }

    fun initIntent() {
        // Without extras, the defaults stand: null url and type 0. initPage then fetches the list,
        // and loadAgreement ends on the error address.
        val extras = intent.extras
        if (extras != null) {
            readExtras(extras)
        }
        initPage()
    }

    fun initBackClick() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }


    /**
     * Back closes the page instead of stepping back through the WebView history.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here lets a fetch that ends in cancellation skip loadAgreement after the
        // activity is gone.
        agreementJob?.cancel()

        ActivityCollector.getInstance().removeActivity(this)
        try {
            // Errors while tearing down the WebView are ignored.
            findViewById<WebView>(R.id.webView).removeAllViews()
            findViewById<WebView>(R.id.webView).destroy()
        } catch (e: Exception) {
        }
    }

    /**
     * Passed to setContentView in onCreate.
     */
    fun layoutId(): Int {
        return R.layout.zh_app_web_activity
    }
}
