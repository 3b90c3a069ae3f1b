/*
 * One WebView serves each renderer. It is built on the first addWebViewToViewGroup and moved into
 * each later container. evaluate sends scripts straight to the page once it has finished loading;
 * before that, pending holds them and onPageFinished runs them in order. destroy detaches and
 * frees the view and leaves webView null.
 */
package com.brirarix.renderer.infrastructure.mraid

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brirarix.renderer.domain.mraid.MraidRenderer

/**
 * The renderer's WebView, made on the first screen that shows it, loaded with JsFacade's script
 * and the creative. Scripts wait until the page has loaded.
 */
class MraidWebView(private val renderer: MraidRenderer, private val markup: String) {
    /**
     * Null before the first attach and after destroy; evaluate drops scripts in both cases.
     */
    var webView: WebView? = null
        private set
    private var loaded = false
    private val pending = mutableListOf<String>()

    fun addWebViewToViewGroup(container: ViewGroup) {
        val view = webView ?: create(container)
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(
            view,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun create(container: ViewGroup): WebView = WebView(container.context).also {
        webView = it
        it.settings.javaScriptEnabled = true
        // Exposed under JsFacade.className, the name the facade script calls into.
        it.addJavascriptInterface(MraidJsInterface(renderer, it.resources), JsFacade.className)
        it.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                loaded = true
                // Runs queued scripts in the order evaluate received them.
                pending.forEach { js -> view.evaluateJavascript(js, null) }
                pending.clear()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failed main page counts; a failed image or script inside it is ignored.
                if (request.isForMainFrame) renderer.pageError()
            }
        }
        // The facade comes before the markup, so its script exists before the creative's own
        // script runs.
        it.loadDataWithBaseURL(null, JsFacade.facade(MraidRenderer.VERSION) + markup, "text/html", "UTF-8", null)
    }

    fun evaluate(js: String) {
        val view = webView ?: return
        // Before the page loads, scripts are queued, not lost.
        if (loaded) view.evaluateJavascript(js, null) else pending.add(js)
    }

    fun destroy() {
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        webView = null
    }
}
