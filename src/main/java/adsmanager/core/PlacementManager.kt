/*
 * Tracks the state of each ad placement and decides whether a placement may show an ad now.
 * onConfigurationChanged stores a WildAdsConfig and builds PlacementState entries from its
 * per-type placement maps, taking specific values first and global fallbacks otherwise; ids
 * missing from the config get a state built from the global config the first time they are looked
 * up. Daily impression counts are kept in memory, saved to SharedPreferences per placement, and
 * zeroed when DateChecker reports a new day. canShowPlacement checks the rules in a fixed order
 * and returns the first failing AdError, or null, while getPlacementState and allPlacementStates
 * copy the same rule results into each state's flags.
 */
package adsmanager.core

import adsmanager.core.configuration.PlacementConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.utils.DateChecker
import adsmanager.core.utils.IMemoryMonitor
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicReference

/**
 * sharedPreferences defaults to a private preferences file, and every impression count is read
 * from and written to whichever instance is passed here.
 */
class PlacementManager(
    private val context: Context,
    private val memoryMonitor: IMemoryMonitor,
    private val platformWrapper: PlatformWrapper,
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        "WildAds_PlacementManager",
        Context.MODE_PRIVATE
    )
) : DefaultLifecycleObserver, IPlacementManager {

    /**
     * While this holds null, getPlacementState and allPlacementStates return null and
     * canShowPlacement returns ConfigNotReady.
     */
    private val _adsConfig = AtomicReference<WildAdsConfig?>(null)
    /**
     * Keyed by placement id alone, so one id used under two ad types shares a single state, and
     * the first type to create it is kept.
     */
    private val placementStates = mutableMapOf<String, PlacementState>()

    /**
     * Starts at 0, so before any qualifying close intervalSinceLastAdClosed is the number of
     * seconds since the epoch, which passes any interval rule.
     */
    internal var lastAdClosedTimestamp = 0L
    /**
     * Null until the first onStop, and notEnoughTimeInBackground then treats the time spent in
     * background as zero.
     */
    internal var backgroundTimestamp: Long? = null

    override fun onConfigurationChanged(newConfig: WildAdsConfig) {
        setAdsConfig(newConfig)
        val states = parsePlacementStates(newConfig)
        // Replaces entries whose ids are in the new config with freshly built states, with counts
        // reloaded from preferences, and keeps entries that were created lazily.
        placementStates += states
        // Runs after the merge, so counts just loaded from preferences are zeroed if a new day has
        // started.
        checkRefreshDailyLimit()
    }

    override val adsConfig: WildAdsConfig?
        get() = _adsConfig.get()

    fun setAdsConfig(newConfig: WildAdsConfig) {
        _adsConfig.set(newConfig)
    }

    override fun onStart(owner: LifecycleOwner) {
    }

    override fun onStop(owner: LifecycleOwner) {
        backgroundTimestamp = System.currentTimeMillis()
    }

    fun getOrCreatePlacementState(
        adsConfig: WildAdsConfig,
        placementId: String,
        adType: AdType
    ): PlacementState {
        // Only unknown ids are created here, from the global config of adType alone, with the
        // persisted count loaded.
        val state = placementStates.getOrPut(placementId) {
            val globalConfig = adsConfig.getGlobalConfig(adType)
            createPlacementState(globalConfig, placementId)
        }
        // Runs on every lookup, so any read of a state can zero all counts when the day rolls
        // over.
        checkRefreshDailyLimit()
        return state
    }

    override fun getPlacementState(placementId: String, adType: AdType): PlacementState? {
        return adsConfig?.let {
            val state = getOrCreatePlacementState(it, placementId, adType)
            updatePlacementStateRules(adsConfig = it, state = state, placementId = placementId, adType = adType)
            state
        }
    }

    override fun incrementImpressionCount(placementId: String) {
        placementStates[placementId]?.let { state ->
            state.dailyImpressionCount++
            saveImpressionCount(placementId = placementId)
        }
    }

    override fun adClosed(placementId: String, adType: AdType) {
        adsConfig?.let { config ->
            val specific = config.getSpecificConfig(placementId, adType)
            val global = config.getGlobalConfig(adType)
            // The specific override wins, otherwise the global value with its fallback. The
            // interval timer restarts only when the result is true.
            val value = specific?.shouldResetImpressionTimer?.value ?: global.shouldResetImpressionTimerWithFallback()
            if (value) lastAdClosedTimestamp = System.currentTimeMillis()
        }
    }

    override fun secondsToResetDailyImpressionCount(): Int {
        return DateChecker.secondsUntilNewDay
    }

    override val allPlacementStates: List<PlacementState>?
        get() = adsConfig?.let { config ->
            checkRefreshDailyLimit()
            // onEach updates the live state objects before they are copied, so the list holds the
            // same objects as the map.
            placementStates.values.onEach { state ->
                updatePlacementStateRules(
                    adsConfig = config,
                    state = state,
                    placementId = state.id,
                    adType = state.adType
                )
            }.toList()
        }

    private fun updatePlacementStateRules(
        adsConfig: WildAdsConfig,
        state: PlacementState,
        placementId: String,
        adType: AdType
    ) {
        // Each flag is the negation of the matching blocking check, and hasReachedDailyLimit may
        // itself create a state for the id.
        state.passesPayingUserRule = !payingUserDontSeeAds(adsConfig, placementId, adType)
        state.passesFirstSessionRule =
            !firstSessionUserDontSeeAds(adsConfig = adsConfig, placementId = placementId, adType = adType)
        state.passesShowedAdRecentlyRule = !showedAdRecently(adsConfig, placementId, adType)
        state.passesDailyLimitRule = !hasReachedDailyLimit(adsConfig, placementId, adType)
    }

    private fun loadImpressionCount(placementId: String): Int {
        // Placements with nothing saved start at 0.
        return sharedPreferences.getInt("impression_count_$placementId", 0)
    }

    private fun saveImpressionCount(placementId: String) {
        placementStates[placementId]?.let {
            sharedPreferences.edit {
                putInt("impression_count_$placementId", it.dailyImpressionCount)
            }
        }
    }

    private fun saveAllImpressionCounts() {
        // One editor writes all placements, so a reset is saved in a single batch.
        sharedPreferences.edit {
            placementStates.forEach { (key, state) ->
                putInt("impression_count_$key", state.dailyImpressionCount)
            }
        }
    }

    internal val intervalSinceLastAdClosed: Int
        get() = ((System.currentTimeMillis() - lastAdClosedTimestamp) / 1000).toInt()

    /**
     * Passing force resets the counts whatever the date.
     */
    internal fun checkRefreshDailyLimit(force: Boolean = false) {
        if (DateChecker.checkIsNewDay() || force) {
            resetDailyImpressionCounts()
        }
    }

    private fun resetDailyImpressionCounts() {
        placementStates.values.forEach { it.dailyImpressionCount = 0 }
        saveAllImpressionCounts()
    }

    fun hasReachedDailyLimit(adsConfig: WildAdsConfig, placementId: String, adType: AdType): Boolean {
        val state = getOrCreatePlacementState(adsConfig, placementId, adType)
        // With the limit enabled and a max of 3, a count of 3 returns true. With the limit
        // disabled it never returns true.
        return state.maxImpressionsPerDayEnabled && state.dailyImpressionCount >= state.maxImpressionsPerDay
    }

    private fun isPlacementEnabled(adsConfig: WildAdsConfig, placementId: String, adType: AdType): Boolean {
        // The stored state's enabled value wins, and the config is read only when no state exists
        // for the id.
        return placementStates[placementId]?.enabled ?: run {
            val global = adsConfig.getGlobalConfig(adType)
            val specific = adsConfig.getSpecificConfig(placementId, adType)
            specific?.enabled?.value ?: global.enabledWithFallback()
        }
    }

    override fun canShowPlacement(placementId: String, adType: AdType): AdError? {
        val adsConfig = adsConfig
            ?: return AdError.ConfigNotReady()
        // Creates the state and runs the day check before the rules read the count. The returned
        // state is not used.
        getOrCreatePlacementState(adsConfig, placementId, adType)
        // The checks run in order and the first failing one decides which error is returned.
        if (!isPlacementEnabled(adsConfig, placementId, adType))
            return AdError.DisabledPlacement()
        if (showedAdRecently(adsConfig, placementId, adType)) {
            return AdError.BreaksIntervalRule()
        }
        if (payingUserDontSeeAds(adsConfig, placementId, adType)) {
            return AdError.BreaksPayingUserRule()
        }
        if (firstSessionUserDontSeeAds(adsConfig, placementId, adType)) {
            return AdError.BreaksFirstSessionRule()
        }
        if (hasReachedDailyLimit(adsConfig, placementId, adType)) {
            return AdError.DailyLimitReached()
        }
        if (notEnoughTimeInBackground(adsConfig, placementId)) {
            return AdError.NotEnoughTimeInBackground()
        }
        if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)) {
            return AdError.MemoryLimitReached()
        }
        return null
    }

    private fun notEnoughTimeInBackground(adsConfig: WildAdsConfig, placementId: String): Boolean {
        // Always reads the interstitial configs, whatever ad type the caller passed.
        val global = adsConfig.globalInterstitialPlacementConfig
        val specific = adsConfig.interstitialPlacementConfigs?.get(placementId)
        val minTimeInBackground = specific?.minTimeOnBackground?.value ?: global.minTimeInBackgroundWithFallback()
        val triggerWhenBackFromBackground =
            specific?.triggerWhenBackFromBackground?.value ?: global.triggerWhenBackFromBackground?.value ?: false
        val timestampDifference =
            ((System.currentTimeMillis() - (backgroundTimestamp ?: System.currentTimeMillis())) / 1000).toInt()
        return triggerWhenBackFromBackground && timestampDifference < minTimeInBackground
    }

    private fun showedAdRecently(adsConfig: WildAdsConfig, placementId: String, adType: AdType): Boolean {
        val global = adsConfig.getGlobalConfig(adType)
        val specific = adsConfig.getSpecificConfig(placementId, adType)
        val enableTimer = specific?.enableTimerBetweenImpressions?.value ?: global.enableTimerBetweenImpressionsWithFallback()
        val minInterval = specific?.minIntervalBetweenImpressions?.value ?: global.minIntervalBetweenImpressionsWithFallback()
        // Example: timer enabled, a minimum of 30 and an ad closed 12 s ago gives 12 < 30, so the
        // placement is blocked.
        return enableTimer && intervalSinceLastAdClosed < minInterval
    }

    private fun payingUserDontSeeAds(adsConfig: WildAdsConfig, placementId: String, adType: AdType): Boolean {
        val global = adsConfig.getGlobalConfig(adType)
        val specific = adsConfig.getSpecificConfig(placementId, adType)
        val enabledForPaying = specific?.enabledForPayingUser?.value ?: global.enabledForPayingUserWithFallback()
        // Blocks only when the user is paying and the placement is not enabled for paying users.
        return platformWrapper.isPayingUser() && !enabledForPaying
    }

    private fun firstSessionUserDontSeeAds(adsConfig: WildAdsConfig, placementId: String, adType: AdType): Boolean {
        val global = adsConfig.getGlobalConfig(adType)
        val specific = adsConfig.getSpecificConfig(placementId, adType)
        val enabledOnFirstSession = specific?.enabledOnFirstSession?.value ?: global.enabledOnFirstSessionWithFallback()
        // Blocks only during the first session, and only when the placement is not enabled for it.
        return platformWrapper.isFirstSession() && !enabledOnFirstSession
    }

    private fun createPlacementState(from: PlacementConfig, withPlacementId: String): PlacementState {
        return PlacementState(
            enabled = from.enabledWithFallback(),
            id = withPlacementId,
            dailyImpressionCount = loadImpressionCount(withPlacementId),
            maxImpressionsPerDay = from.maxImpressionsPerDayWithFallback(),
            maxImpressionsPerDayEnabled = from.maxImpressionsPerDayEnabledWithFallback(),
            adType = from.adType
        )
    }

    private fun parsePlacementStates(config: WildAdsConfig): Map<String, PlacementState> {
        val result = mutableMapOf<String, PlacementState>()
        // Types are parsed in this order, so a banner entry overwrites an interstitial or rewarded
        // entry that has the same id.
        parseType(result, config.interstitialPlacementConfigs, AdType.INTERSTITIAL, config.globalInterstitialPlacementConfig)
        parseType(result, config.rewardedPlacementConfigs, AdType.REWARDED, config.globalRewardedPlacementConfig)
        parseType(result, config.bannerPlacementConfigs, AdType.BANNER, config.globalBannerPlacementConfig)
        return result
    }

    private fun parseType(
        states: MutableMap<String, PlacementState>,
        configs: Map<String, PlacementConfig>?,
        type: AdType,
        globalConfig: PlacementConfig
    ) {
        // The map key is ignored. Entries are keyed by conf.placementId, and their adType comes
        // from the type argument.
        configs?.forEach { (_, conf) ->
            states[conf.placementId] = PlacementState(
                enabled = conf.enabled?.value ?: globalConfig.enabledWithFallback(),
                id = conf.placementId,
                dailyImpressionCount = loadImpressionCount(conf.placementId),
                maxImpressionsPerDay = conf.maxImpressionsPerDay?.value ?: globalConfig.maxImpressionsPerDayWithFallback(),
                maxImpressionsPerDayEnabled = conf.maxImpressionsPerDayEnabled?.value ?: globalConfig.maxImpressionsPerDayEnabledWithFallback(),
                adType = type
            )
        }
    }
}
