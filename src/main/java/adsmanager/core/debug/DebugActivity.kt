/*
 * Builds a debug screen from whichever WildlifeAdsManager is currently shared and from the shared
 * analytics event store, rebuilding every section on each resume. Section rows start collapsed;
 * clicking one goes through a small listener class to a companion function that fills or clears
 * the row's child container. Placement rows open a dialog whose controls are read back into a new
 * PlacementConfig, which applyPlacementConfig merges into the active config and pushes to the
 * manager before re-rendering. Ad unit rows request a load and then poll the unit's state into the
 * row label. Expansion is read from the views, and all data comes from the manager and the store.
 */
package adsmanager.core.debug

import adsmanager.core.AdType
import adsmanager.core.BannerAutoPosition
import adsmanager.core.R
import adsmanager.core.WildlifeAdsManager
import adsmanager.core.analytics.AnalyticsParamKeys
import adsmanager.core.analytics.DebugAnalyticsEventStore
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.BannerPlacementConfig
import adsmanager.core.configuration.ConfigValue
import adsmanager.core.configuration.InterstitialPlacementConfig
import adsmanager.core.configuration.PlacementConfig
import adsmanager.core.configuration.RewardedPlacementConfig
import adsmanager.core.configuration.WildAdsConfig

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.jvm.internal.Ref

/**
 * Debug screen of the ads SDK: SDK state, placements (editable), mediation ad units (loadable) and
 * the recorded analytics events.
 */
class DebugActivity : AppCompatActivity() {

    /**
     * Read fresh on each access, so it follows the most recently created manager. When it is null,
     * the sections stay empty and the click handlers return early.
     */
    private val manager: WildlifeAdsManager? get() = WildlifeAdsManager.shared

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ads_debug)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.ads_debug_title)
        }
    }

    /**
     * Rebuilt on every resume so that state changed while the screen was hidden shows up; any
     * expanded rows collapse.
     */
    override fun onResume() {
        super.onResume()
        render()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Mediation shows the active adapter's id, else the configured mediation, else a dash,
     * followed by the adapter version or nothing. Without a manager, the SDK line reads
     * NOT_INITIALIZED.
     */
    internal fun render() {
        val manager = manager
        val adapter = manager?.analytics?.activeMediationAdapter
        findViewById<TextView>(R.id.sdk_status).text =
            "SDK: ${manager?.sdkInitState ?: SDKInitState.NOT_INITIALIZED}\n" +
                "Mediation: ${adapter?.id ?: manager?.placementManager?.adsConfig?.mediation ?: "-"} ${adapter?.version ?: ""}"
        renderPlacements(manager?.placementManager?.adsConfig)
        renderNetworks(manager?.placementManager?.adsConfig)
        renderEvents()
    }

    /**
     * Inflates one row under parent and returns its label and its empty child container; expand
     * later treats a non-empty container as the expanded state.
     */
    private fun addRow(parent: LinearLayout, text: String): Pair<TextView, LinearLayout> {
        val row = layoutInflater.inflate(R.layout.ads_debug_row, parent, false)
        parent.addView(row)
        val label = row.findViewById<TextView>(R.id.row_label)
        label.text = text
        return label to row.findViewById(R.id.row_children)
    }

    private fun renderPlacements(config: WildAdsConfig?) {
        val parent = findViewById<LinearLayout>(R.id.placements_container)
        parent.removeAllViews()
        // Without a config the section stays empty, even if a manager exists.
        if (config == null) return
        listOf(
            AdType.INTERSTITIAL to config.interstitialPlacementConfigs,
            AdType.REWARDED to config.rewardedPlacementConfigs,
            AdType.BANNER to config.bannerPlacementConfigs
        ).forEach { (adType, map) ->
            val name = adType.getStringValue()
            val (label, container) = addRow(parent, "▸ $name")
            // A missing placement map becomes an empty one, so the row still expands to show the
            // global config row.
            label.setOnClickListener(
                AdTypeRowClickListener(this, name, map ?: emptyMap<String, PlacementConfig>(), adType, container, label)
            )
        }
    }

    /**
     * One row per ad type of each mediation config present: three for MAX, three for LevelPlay,
     * and none when config is null.
     */
    private fun renderNetworks(config: WildAdsConfig?) {
        val parent = findViewById<LinearLayout>(R.id.networks_container)
        parent.removeAllViews()
        val networks = mutableListOf<Triple<String, AdType, List<AdUnitConfig>>>()
        config?.maxConfig?.let {
            networks += Triple("MAX", AdType.INTERSTITIAL, it.interstitialAdUnits)
            networks += Triple("MAX", AdType.REWARDED, it.rewardedAdUnits)
            networks += Triple("MAX", AdType.BANNER, it.bannerAdUnits)
        }
        config?.levelPlayConfig?.let {
            networks += Triple("LEVEL_PLAY", AdType.INTERSTITIAL, it.interstitialAdUnitsConfigs)
            networks += Triple("LEVEL_PLAY", AdType.REWARDED, it.rewardedAdUnitsConfigs)
            networks += Triple("LEVEL_PLAY", AdType.BANNER, it.bannerAdUnitsConfigs)
        }
        networks.forEach { (title, adType, units) ->
            val subtitle = "${adType.getStringValue()} (${units.size})"
            // With three units, the row reads the network title, the ad type string and (3).
            val (label, container) = addRow(parent, "▸ $title $subtitle")
            label.setOnClickListener(
                NetworkRowClickListener(adType, this, units, container, label, title, subtitle)
            )
        }
    }

    private fun renderEvents() {
        val parent = findViewById<LinearLayout>(R.id.events_container)
        parent.removeAllViews()
        val format = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        // Events come newest first, as the store keeps them.
        DebugAnalyticsEventStore.shared.events.forEach { event ->
            val (label, _) = addRow(parent, "${format.format(Date(event.timestamp))}  ${event.eventName}")
            label.setOnClickListener {
                val parameters = Bundle()
                // Parameter values are held as Any, so each is converted with toString for the
                // Bundle.
                event.parameters.forEach { (key, value) -> parameters.putString(key, value.toString()) }
                // cache_attempt_id is passed as a null extra when the event has no such parameter.
                startActivity(
                    Intent(this, AnalyticsEventDetailsActivity::class.java)
                        .putExtra("event_name", event.eventName)
                        .putExtra("event_timestamp", event.timestamp)
                        .putExtra("parameter_count", event.parameters.size)
                        .putExtra("cache_attempt_id", event.parameters[AnalyticsParamKeys.CACHE_ATTEMPT_ID]?.toString())
                        .putExtra("parameters", parameters)
                )
            }
        }
    }

    private fun addPlacementRow(
        name: String,
        config: PlacementConfig,
        adType: AdType,
        map: Map<*, *>,
        container: LinearLayout,
        label: TextView
    ) {
        // The global row has no per-placement state; other rows look up the state by the config's
        // placementId, not by the row name.
        val state = if (name == GLOBAL) null else manager?.placementManager?.getPlacementState(config.placementId, adType)
        // With the daily max enabled at 5 and 2 shown today, the text has today=2/5; with it
        // disabled, just today=2. A placement that PlacementManager does not know also gets the
        // default text.
        val subtitle = state?.let {
            "enabled=${it.enabled} today=${it.dailyImpressionCount}" +
                (if (it.maxImpressionsPerDayEnabled) "/${it.maxImpressionsPerDay}" else "") +
                " rules: payingUser=${it.passesPayingUserRule} firstSession=${it.passesFirstSessionRule}" +
                " interval=${it.passesShowedAdRecentlyRule} dailyLimit=${it.passesDailyLimitRule}"
        } ?: "default for placements without their own config"
        val (row, _) = addRow(container, "$name\n$subtitle")
        row.setOnClickListener(
            PlacementRowClickListener(this, name, config, adType, map, container, label, subtitle)
        )
    }

    /** Puts an edited placement config into the active WildAdsConfig and applies that to the running SDK. */
    internal fun applyPlacementConfig(adType: AdType, name: String, edited: PlacementConfig) {
        // Nothing happens without a manager or an active config.
        val manager = manager ?: return
        val config = manager.placementManager.adsConfig ?: return
        // The Global name replaces the ad type's global config. Any other name adds or replaces
        // that key in the placement map, a null map counting as empty. Other PlacementConfig
        // subclasses are ignored.
        val newConfig = when (edited) {
            is InterstitialPlacementConfig -> if (name == GLOBAL) config.copy(globalInterstitialPlacementConfig = edited)
                else config.copy(interstitialPlacementConfigs = config.interstitialPlacementConfigs.orEmpty() + (name to edited))
            is RewardedPlacementConfig -> if (name == GLOBAL) config.copy(globalRewardedPlacementConfig = edited)
                else config.copy(rewardedPlacementConfigs = config.rewardedPlacementConfigs.orEmpty() + (name to edited))
            is BannerPlacementConfig -> if (name == GLOBAL) config.copy(globalBannerPlacementConfig = edited)
                else config.copy(bannerPlacementConfigs = config.bannerPlacementConfigs.orEmpty() + (name to edited))
            else -> return
        }
        // Pushed to the manager first, then the screen is rebuilt from the updated config.
        manager.applyConfiguration(newConfig)
        render()
    }

    /**
     * Writes the unit's loaded flag and ad info into label and, while the unit is not loaded,
     * checks again every 500 ms. Started with 20 checks left, it checks at most 21 times over
     * about 10 s. Posting through label keeps the checks on the main thread, and a missing manager
     * stops them.
     */
    private fun showAdUnitState(label: TextView, text: String, adUnitId: String, adType: AdType, checksLeft: Int) {
        val manager = manager ?: return
        val loaded = manager.isSpecificAdUnitLoaded(adUnitId, adType)
        val info = manager.getWildAdInfoForAd(adUnitId, adType)
        label.text = "$text\nloaded=$loaded" +
            (info?.let { " network=${it.adNetworkName} revenue=${it.revenue} precision=${it.precision}" } ?: "")
        if (!loaded && checksLeft > 0) {
            label.postDelayed({ showAdUnitState(label, text, adUnitId, adType, checksLeft - 1) }, 500)
        }
    }

    companion object {
        /**
         * Row name meaning the ad type's global config rather than a placement.
         */
        internal const val GLOBAL = "Global"

        fun onAdTypeClicked(
            activity: DebugActivity,
            name: String,
            map: Map<*, *>,
            adType: AdType,
            container: LinearLayout,
            label: TextView,
            view: View
        ) {
            // False means this click collapsed the row.
            if (!expand(container, label, name)) return
            // If the manager or config is gone, the label already reads expanded but the container
            // stays empty, so the next click expands again.
            val manager = activity.manager ?: return
            val config = manager.placementManager.adsConfig ?: return
            val global = config.getGlobalConfig(adType)
            activity.addPlacementRow(GLOBAL, global, adType, map, container, label)
            // Map keys become the row names; keys and values are cast because the map arrives as
            // Map<*, *>.
            map.forEach { (key, value) ->
                activity.addPlacementRow(key as String, value as PlacementConfig, adType, map, container, label)
            }
            // Placements the game asked for that have no config of their own use the global one.
            val listed = map.values.map { (it as PlacementConfig).placementId }
            // Compared by placementId, so a placement counts as configured when any entry's config
            // carries its id, whatever the map key. Only states of this ad type are added.
            manager.placementManager.allPlacementStates.orEmpty()
                .filter { it.adType == adType && it.id !in listed }
                .forEach { activity.addPlacementRow(it.id, global, adType, map, container, label) }
        }

        fun onPlacementClicked(
            activity: DebugActivity,
            placementName: String,
            config: PlacementConfig,
            adType: AdType,
            map: Map<*, *>,
            container: LinearLayout,
            label: TextView,
            subtitle: String,
            view: View
        ) {
            // Inflated without a parent; the AlertDialog hosts it.
            val dialogView = activity.layoutInflater.inflate(R.layout.dialog_ads_placement_config, null)
            // Both helpers set the control's initial value and return the control, so the caller
            // can keep it for reading on save.
            fun switch(id: Int, checked: Boolean) = dialogView.findViewById<SwitchCompat>(id).apply { isChecked = checked }
            // A null number becomes empty text, which placementConfig reads back as
            // ConfigValue.Null.
            fun edit(id: Int, value: Int?) = dialogView.findViewById<EditText>(id).apply { setText(value?.toString() ?: "") }
            // The cast matching config's class is non-null, and it decides which type-specific
            // controls get filled.
            val interstitial = config as? InterstitialPlacementConfig
            val rewarded = config as? RewardedPlacementConfig
            val banner = config as? BannerPlacementConfig
            // Switches show the value in force, as PlacementManager resolves it: the placement's own, else the
            // global config's, so that Save leaves the rules nobody edited as they were.
            val global = activity.manager?.placementManager?.adsConfig?.getGlobalConfig(adType) ?: config
            // Controls of the other ad types stay hidden and their references stay null.
            fun <T : View> typed(present: Boolean, id: Int, make: () -> T) = Ref.ObjectRef<T?>().apply {
                // make runs only when present is true, so the !! in each lambda below is reached
                // only for the matching config type.
                if (present) element = make() else dialogView.findViewById<View>(id).visibility = View.GONE
            }
            val fallbackToRewardedRef = typed(interstitial != null, R.id.switch_fallback_to_rewarded) {
                switch(R.id.switch_fallback_to_rewarded, interstitial!!.enableFallbackToRewardedWithFallback())
            }
            val backFromBackgroundRef = typed(interstitial != null, R.id.switch_back_from_background) {
                // The placement's own value, else the global interstitial's, else off.
                switch(R.id.switch_back_from_background, interstitial!!.triggerWhenBackFromBackground?.value
                    ?: (global as? InterstitialPlacementConfig)?.triggerWhenBackFromBackground?.value ?: false)
            }
            val minTimeBackgroundRef = typed(interstitial != null, R.id.edit_min_time_background) {
                // Number fields show only the placement's own value, without the global fallback.
                edit(R.id.edit_min_time_background, interstitial!!.minTimeOnBackground?.value)
            }
            val fallbackToInterstitialRef = typed(rewarded != null, R.id.switch_fallback_to_interstitial) {
                switch(R.id.switch_fallback_to_interstitial, rewarded!!.enableFallbackToInterstitialWithFallback())
            }
            val delayRewardCallbackRef = typed(rewarded != null, R.id.edit_delay_reward_callback) {
                edit(R.id.edit_delay_reward_callback, rewarded!!.delayToTriggerRewardCallback?.value)
            }
            val autoDisplayRef = typed(banner != null, R.id.switch_auto_display) {
                switch(R.id.switch_auto_display, banner!!.enableAutomaticDisplay)
            }
            val autoPositionLeftRightRef = typed(banner != null, R.id.switch_auto_position_left_right) {
                // Checked means LEFT_RIGHT; any other position shows unchecked.
                switch(R.id.switch_auto_position_left_right, banner!!.automaticPosition == BannerAutoPosition.LEFT_RIGHT)
            }
            // The placement's own value, else the global one with its fallback. Saving writes
            // every switch back as an explicit value, so an inherited value becomes the
            // placement's own.
            val enabledSwitch = switch(R.id.switch_enabled, config.enabled?.value ?: global.enabledWithFallback())
            val maxImpressionsEdit = edit(R.id.edit_max_impressions, config.maxImpressionsPerDay?.value)
            val maxImpressionsEnabledSwitch = switch(R.id.switch_max_impressions_enabled,
                config.maxImpressionsPerDayEnabled?.value ?: global.maxImpressionsPerDayEnabledWithFallback())
            val firstSessionSwitch = switch(R.id.switch_first_session,
                config.enabledOnFirstSession?.value ?: global.enabledOnFirstSessionWithFallback())
            val payingUserSwitch = switch(R.id.switch_paying_user,
                config.enabledForPayingUser?.value ?: global.enabledForPayingUserWithFallback())
            val minIntervalEdit = edit(R.id.edit_min_interval, config.minIntervalBetweenImpressions?.value)
            val resetTimerSwitch = switch(R.id.switch_reset_timer,
                config.shouldResetImpressionTimer?.value ?: global.shouldResetImpressionTimerWithFallback())
            val timerEnabledSwitch = switch(R.id.switch_timer_enabled,
                config.enableTimerBetweenImpressions?.value ?: global.enableTimerBetweenImpressionsWithFallback())
            // The delay comes from whichever of the interstitial or rewarded casts matched.
            val delayToShowEdit = edit(R.id.edit_delay_to_show, (interstitial?.delayToShowAd ?: rewarded?.delayToShowAd)?.value)
            // Banners hide the delay field.
            if (banner != null) delayToShowEdit.visibility = View.GONE
            // A placement without a config of its own gets a new one, added under its name.
            val save: DialogInterface.OnClickListener = if (placementName == GLOBAL || map.containsKey(placementName)) {
                // Editing Global or an existing entry passes config, so the saved copy keeps its
                // placementId and adTypeSwapConfig.
                SavePlacementConfigListener(
                    enabledSwitch, maxImpressionsEdit, maxImpressionsEnabledSwitch, firstSessionSwitch,
                    payingUserSwitch, minIntervalEdit, resetTimerSwitch, timerEnabledSwitch, delayToShowEdit, adType,
                    fallbackToRewardedRef, backFromBackgroundRef, minTimeBackgroundRef, fallbackToInterstitialRef,
                    delayRewardCallbackRef, activity, config, autoDisplayRef, autoPositionLeftRightRef, placementName
                )
            } else {
                // A placement without its own entry gets placementName as its placementId and no
                // swap config; the callback stores the result under the same name.
                AddPlacementConfigListener(
                    enabledSwitch, maxImpressionsEdit, maxImpressionsEnabledSwitch, firstSessionSwitch,
                    payingUserSwitch, minIntervalEdit, resetTimerSwitch, timerEnabledSwitch, delayToShowEdit, adType,
                    fallbackToRewardedRef, backFromBackgroundRef, minTimeBackgroundRef, fallbackToInterstitialRef,
                    delayRewardCallbackRef, activity, placementName, autoDisplayRef, autoPositionLeftRightRef,
                    { edited: PlacementConfig -> activity.applyPlacementConfig(adType, placementName, edited) }
                )
            }
            // The title is the row name and ad type, and the message is the row's subtitle; Cancel
            // has no listener and only closes the dialog.
            AlertDialog.Builder(activity)
                .setTitle("$placementName (${adType.getStringValue()})")
                .setMessage(subtitle)
                .setView(dialogView)
                .setPositiveButton(R.string.ads_debug_save, save)
                .setNegativeButton(R.string.ads_debug_cancel, null)
                .show()
        }

        fun onSaveConfigClicked(
            enabledSwitch: SwitchCompat, maxImpressionsEdit: EditText, maxImpressionsEnabledSwitch: SwitchCompat,
            firstSessionSwitch: SwitchCompat, payingUserSwitch: SwitchCompat, minIntervalEdit: EditText,
            resetTimerSwitch: SwitchCompat, timerEnabledSwitch: SwitchCompat, delayToShowEdit: EditText, adType: AdType,
            fallbackToRewardedRef: Ref.ObjectRef<*>, backFromBackgroundRef: Ref.ObjectRef<*>,
            minTimeBackgroundRef: Ref.ObjectRef<*>, fallbackToInterstitialRef: Ref.ObjectRef<*>,
            delayRewardCallbackRef: Ref.ObjectRef<*>, activity: DebugActivity, config: PlacementConfig,
            autoDisplayRef: Ref.ObjectRef<*>, autoPositionLeftRightRef: Ref.ObjectRef<*>, placementName: String,
            dialog: DialogInterface, which: Int
        ) {
            // The order of the ref list fixes the indices 0 to 6 that placementConfig reads, and
            // it must match the list in onDialogConfirmClicked.
            val edited = placementConfig(
                adType, config, config.placementId, enabledSwitch, maxImpressionsEdit, maxImpressionsEnabledSwitch,
                firstSessionSwitch, payingUserSwitch, minIntervalEdit, resetTimerSwitch, timerEnabledSwitch,
                delayToShowEdit, listOf(
                    fallbackToRewardedRef, backFromBackgroundRef, minTimeBackgroundRef, fallbackToInterstitialRef,
                    delayRewardCallbackRef, autoDisplayRef, autoPositionLeftRightRef
                )
            )
            // Keyed by the row name, which for map entries is the map key.
            activity.applyPlacementConfig(adType, placementName, edited)
        }

        fun onDialogConfirmClicked(
            enabledSwitch: SwitchCompat, maxImpressionsEdit: EditText, maxImpressionsEnabledSwitch: SwitchCompat,
            firstSessionSwitch: SwitchCompat, payingUserSwitch: SwitchCompat, minIntervalEdit: EditText,
            resetTimerSwitch: SwitchCompat, timerEnabledSwitch: SwitchCompat, delayToShowEdit: EditText, adType: AdType,
            fallbackToRewardedRef: Ref.ObjectRef<*>, backFromBackgroundRef: Ref.ObjectRef<*>,
            minTimeBackgroundRef: Ref.ObjectRef<*>, fallbackToInterstitialRef: Ref.ObjectRef<*>,
            delayRewardCallbackRef: Ref.ObjectRef<*>, activity: DebugActivity, placementName: String,
            autoDisplayRef: Ref.ObjectRef<*>, autoPositionLeftRightRef: Ref.ObjectRef<*>, callback: Function1<*, *>,
            dialog: DialogInterface, which: Int
        ) {
            // With no base config, nothing beyond the controls is carried over, and placementName
            // becomes the placementId.
            val edited = placementConfig(
                adType, null, placementName, enabledSwitch, maxImpressionsEdit, maxImpressionsEnabledSwitch,
                firstSessionSwitch, payingUserSwitch, minIntervalEdit, resetTimerSwitch, timerEnabledSwitch,
                delayToShowEdit, listOf(
                    fallbackToRewardedRef, backFromBackgroundRef, minTimeBackgroundRef, fallbackToInterstitialRef,
                    delayRewardCallbackRef, autoDisplayRef, autoPositionLeftRightRef
                )
            )
            // The callback arrives as Function1<*, *>; AddPlacementConfigListener is built with a
            // PlacementConfig lambda, whose type this cast restores.
            @Suppress("UNCHECKED_CAST")
            (callback as (PlacementConfig) -> Unit)(edited)
        }

        fun onNetworkClicked(
            adType: AdType,
            activity: DebugActivity,
            list: List<*>,
            container: LinearLayout,
            label: TextView,
            title: String,
            subtitle: String,
            view: View
        ) {
            // Collapsing returns here; expanding adds one row per ad unit.
            if (!expand(container, label, "$title $subtitle")) return
            list.forEachIndexed { index, unit ->
                val config = unit as AdUnitConfig
                // Each unit row's title is its ad unit id and its subtitle is the ad type string,
                // which onAdUnitClicked turns back into an AdType.
                val (row, _) = activity.addRow(container, config.adUnitId)
                row.setOnClickListener(
                    AdUnitRowClickListener(
                        activity, config, index, list, container, row, config.adUnitId, adType.getStringValue()
                    )
                )
            }
        }

        fun onAdUnitClicked(
            activity: DebugActivity,
            config: AdUnitConfig,
            index: Int,
            list: List<*>,
            container: LinearLayout,
            label: TextView,
            title: String,
            subtitle: String,
            view: View
        ) {
            val manager = activity.manager ?: return
            // Recovers the AdType from the string set in onNetworkClicked, so getStringValue and
            // withValue must stay inverse.
            val adType = AdType.withValue(subtitle)
            when (adType) {
                AdType.INTERSTITIAL -> manager.loadInterstitialAd(config.adUnitId)
                AdType.REWARDED -> manager.loadRewardedAd(config.adUnitId)
                // Banner units are not loaded here; only their state is polled.
                AdType.BANNER -> {}
            }
            // For the second of three units, the label starts with the unit id, #2/3 and the type
            // in brackets; 20 further checks are allowed.
            activity.showAdUnitState(label, "$title #${index + 1}/${list.size} ($subtitle)", config.adUnitId, adType, 20)
        }

        /** Collapses an expanded row and answers false, or marks it expanded and answers true. */
        private fun expand(container: LinearLayout, label: TextView, text: String): Boolean {
            // Expanded is inferred from having children, so an expansion that adds none counts as
            // collapsed on the next click.
            val expanded = container.childCount > 0
            if (expanded) container.removeAllViews()
            label.text = "${if (expanded) "▸" else "▾"} $text"
            return !expanded
        }

        /**
         * Builds a fresh config of adType from the dialog controls; only adTypeSwapConfig is taken
         * from base.
         */
        private fun placementConfig(
            adType: AdType, base: PlacementConfig?, placementId: String, enabled: SwitchCompat, maxPerDay: EditText,
            maxPerDayEnabled: SwitchCompat, firstSession: SwitchCompat, payingUser: SwitchCompat, minInterval: EditText,
            resetTimer: SwitchCompat, timerEnabled: SwitchCompat, delayToShow: EditText, refs: List<Ref.ObjectRef<*>>
        ): PlacementConfig {
            // A switch always yields a set value, never Null.
            fun on(switch: SwitchCompat) = ConfigValue.Value(switch.isChecked)
            // The trimmed text must parse as an Int: " 7 " gives Value(7), while blank text, "abc"
            // or "5.5" give Null.
            fun number(edit: EditText): ConfigValue<Int> =
                edit.text.toString().trim().toIntOrNull()?.let { ConfigValue.Value(it) } ?: ConfigValue.Null
            // Ref indices: 0 fallback to rewarded, 1 back from background, 2 min time on
            // background, 3 fallback to interstitial, 4 reward callback delay, 5 auto display, 6
            // left-right position. A hidden control's null ref gives Null.
            fun on(ref: Int): ConfigValue<Boolean> = (refs[ref].element as? SwitchCompat)?.let { on(it) } ?: ConfigValue.Null
            fun number(ref: Int): ConfigValue<Int> = (refs[ref].element as? EditText)?.let { number(it) } ?: ConfigValue.Null
            // A when expression without else, so the compiler requires every AdType to be handled.
            return when (adType) {
                // The first ten arguments are positional and must follow the constructor's order.
                AdType.INTERSTITIAL -> InterstitialPlacementConfig(
                    placementId, adType, on(enabled), number(maxPerDay), on(maxPerDayEnabled), on(firstSession),
                    on(payingUser), number(minInterval), on(resetTimer), on(timerEnabled),
                    enableFallbackToRewarded = on(0),
                    adTypeSwapConfig = (base as? InterstitialPlacementConfig)?.adTypeSwapConfig,
                    triggerWhenBackFromBackground = on(1),
                    minTimeOnBackground = number(2),
                    delayToShowAd = number(delayToShow)
                )
                AdType.REWARDED -> RewardedPlacementConfig(
                    placementId, adType, on(enabled), number(maxPerDay), on(maxPerDayEnabled), on(firstSession),
                    on(payingUser), number(minInterval), on(resetTimer), on(timerEnabled),
                    enableFallbackToInterstitial = on(3),
                    adTypeSwapConfig = (base as? RewardedPlacementConfig)?.adTypeSwapConfig,
                    delayToShowAd = number(delayToShow),
                    delayToTriggerRewardCallback = number(4)
                )
                // Without an auto-display switch it defaults to on; banner configs carry no
                // delayToShowAd.
                AdType.BANNER -> BannerPlacementConfig(
                    placementId, adType,
                    enableAutomaticDisplay = (refs[5].element as? SwitchCompat)?.isChecked ?: true,
                    automaticPosition = if ((refs[6].element as? SwitchCompat)?.isChecked != false) {
                        BannerAutoPosition.LEFT_RIGHT
                    } else {
                        BannerAutoPosition.TOP_BOTTOM
                    },
                    enabled = on(enabled), maxImpressionsPerDay = number(maxPerDay),
                    maxImpressionsPerDayEnabled = on(maxPerDayEnabled), enabledOnFirstSession = on(firstSession),
                    enabledForPayingUser = on(payingUser), minIntervalBetweenImpressions = number(minInterval),
                    shouldResetImpressionTimer = on(resetTimer), enableTimerBetweenImpressions = on(timerEnabled)
                )
            }
        }
    }
}
