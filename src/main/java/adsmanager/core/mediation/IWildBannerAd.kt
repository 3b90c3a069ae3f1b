package adsmanager.core.mediation

import android.view.ViewGroup

/**
 * A banner of one ad unit. BannerController registers as its listener, attaches [getView] to the
 * activity and drives loading and auto-refresh.
 */
interface IWildBannerAd {
    val adUnitId: String

    fun load()
    fun setListener(listener: IWildBannerAdListener)
    fun removeListener()
    fun getView(): ViewGroup
    fun destroy()
    fun startAutoRefresh()
    fun stopAutoRefresh()
    fun isAutoRefreshActive(): Boolean
}
