package adsmanager.core.mediation.headless

import adsmanager.core.AdError
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildBannerAdListener
import adsmanager.core.mediation.WildAdInfo

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class HeadlessBannerAdapter(
    override val adUnitId: String,
    var config: WildAdUnitConfig,
    private val context: Context,
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : IWildBannerAd {
    private var listener: IWildBannerAdListener? = null
    private var autoRefreshJob: Job? = null
    internal val autoRefreshActive = AtomicBoolean(false)
    internal var isLoaded = false
    private var adInfo: WildAdInfo? = null

    // Contenedor visual para el banner
    private val bannerView = FrameLayout(context).apply {
        // Configurar tamaño del banner
        layoutParams = FrameLayout.LayoutParams(
            320, // ancho en píxeles
            50   // alto en píxeles
        )
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }

    override fun getView(): ViewGroup = bannerView

    override fun load() {
        scope.launch { loadAd() }
    }

    override fun setListener(listener: IWildBannerAdListener) {
        this.listener = listener
    }

    override fun removeListener() {
        this.listener = null
    }

    override fun destroy() {
        // Cancelar cualquier operación pendiente
        autoRefreshActive.set(false)
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }

    override fun startAutoRefresh() {
        autoRefreshActive.set(true)
        // The loop loads right away and then waits 30 seconds between loads. It ends when the flag
        // is cleared or the job is cancelled. A loop already running is cancelled first.
        autoRefreshJob?.cancel()
        autoRefreshJob = scope.launch {
            while (autoRefreshActive.get() && isActive) {
                // Verificar el estado antes de cargar
                if (autoRefreshActive.get() && isActive) {
                    loadAd()
                }
                // delay can be cancelled, so stopAutoRefresh or destroy ends the loop during the
                // wait.
                delay(30000) // 30 segundos
            }
        }
    }

    override fun stopAutoRefresh() {
        autoRefreshActive.set(false)
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }

    override fun isAutoRefreshActive(): Boolean = autoRefreshActive.get()

    private suspend fun loadAd() {
        // Simular carga asíncrona
        if (config.shouldDelayLoadWithFallback()) {
            // This runs inside the refresh loop, so the time between loads is 30 seconds plus this
            // delay.
            delay(config.loadDelayMsWithFallback())
        }

        if (config.shouldFailLoadWithFallback()) {
            isLoaded = false
            val error = AdError.FailedToLoad("Test mediation configured to fail banner load")
            // The callback goes through scope, so it runs on that dispatcher, which is Main by
            // default. The listener is read when the callback runs, so removing it first
            // suppresses the call.
            scope.launch {
                listener?.onAdLoadFailed(error)
            }
            return
        }

        // Simulación de carga exitosa
        isLoaded = true
        val loadedAdInfo = getWildAdInfo(config)
        adInfo = loadedAdInfo

        // The show delay runs in its own coroutine, so it does not lengthen the refresh period.
        // onAdLoaded always comes before the displayed or display-failed call.
        scope.launch {
            listener?.onAdLoaded(loadedAdInfo)

            // Simulación de mostrado con delay opcional
            if (config.shouldDelayShowWithFallback()) {
                delay(config.showDelayMsWithFallback())
            }

            if (!config.shouldFailShowWithFallback()) {
                listener?.onAdDisplayed(loadedAdInfo)
            } else {
                listener?.onAdDisplayFailed(
                    AdError.AdPresentationFailed("Test mediation configured to fail banner show"),
                    loadedAdInfo
                )
            }
        }
    }

    // Libera los recursos del adaptador
    fun cleanup() {
        destroy()
        // destroy keeps the listener, so cleanup is what detaches it.
        listener = null
    }
}
