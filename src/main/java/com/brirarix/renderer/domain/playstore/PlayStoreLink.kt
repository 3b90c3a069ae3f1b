package com.brirarix.renderer.domain.playstore

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * Opens a click-through URL: a Play Store app link in the store app when it is installed, any
 * other URL (or the link without the store) in whatever handles it.
 */
class PlayStoreLink(private val context: Context) {

    fun launch(url: String) {
        val uri = Uri.parse(url)
        val appId = if (uri.scheme == "market" || uri.host == "play.google.com") uri.getQueryParameter("id") else null
        val store = appId?.let {
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$it")).setPackage(STORE_PACKAGE)
        }
        val intent = store?.takeIf { it.resolveActivity(context.packageManager) != null }
            ?: Intent(Intent.ACTION_VIEW, uri)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w("PlayStoreLink", "Nothing opens $url", e)
        }
    }

    private companion object {
        const val STORE_PACKAGE = "com.android.vending"
    }
}
