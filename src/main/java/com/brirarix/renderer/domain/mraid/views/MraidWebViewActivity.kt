/*
 * Shows an MRAID ad full screen. It looks up a renderer by the intent's "id" extra and fixes the
 * screen orientation from it. It wires the renderer's close, click and page-error callbacks and
 * places its web view in a black container. The renderer is told when the view starts and when the
 * activity is destroyed.
 */
package com.brirarix.renderer.domain.mraid.views

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.brirarix.renderer.domain.RendererLocator
import com.brirarix.renderer.domain.mraid.MraidRenderer
import com.brirarix.renderer.domain.utils.OrientationUtils

class MraidWebViewActivity : Activity() {
  private lateinit var renderer: MraidRenderer
  private lateinit var webViewContainer: FrameLayout

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    webViewContainer = FrameLayout(this)
    webViewContainer.apply {
      setBackgroundColor(Color.BLACK)
      layoutParams = RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    }

    (RendererLocator.get(intent.getStringExtra("id") ?: "") as? MraidRenderer)?.let {
      renderer = it
    } ?: run {
      // A missing renderer, or one that is not an MraidRenderer, ends the activity before any view
      // is set, so renderer stays uninitialized.
      finish()
      return
    }

    // This must run after renderer is assigned, because it reads the renderer's orientation.
    lockOrientation()

    renderer.setOnUserClosedAdListener { finish() }
    renderer.setOnUserClickedAdListener { url: String ->
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
    renderer.setOnPageErrorListener { finish() }
    renderer.webView.addWebViewToViewGroup(webViewContainer)
    setContentView(webViewContainer)

    hideNavBarAndStatusBar()
    renderer.onWebViewStarted()
  }

  private fun lockOrientation() {
    this.requestedOrientation = OrientationUtils.getCurrentOrientation(renderer.orientation)
  }

  override fun onResume() {
    super.onResume()
    hideNavBarAndStatusBar()
  }

  override fun onDestroy() {
    super.onDestroy()
    // This guard is needed because the early finish in onCreate leaves renderer unset, and reading
    // an unset lateinit property throws.
    if (::renderer.isInitialized) {
      renderer.onWebViewClosed()
    }
  }

  private fun hideNavBarAndStatusBar() {
    val decorView = window.decorView
    val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
        View.SYSTEM_UI_FLAG_FULLSCREEN or // hide status bar
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    decorView.systemUiVisibility = uiOptions
  }

  /**
   * Back presses are ignored, so the renderer's close or page-error listeners are what finish the
   * activity.
   */
  @Suppress("EmptyFunctionBlock")
  override fun onBackPressed() {

  }
}
