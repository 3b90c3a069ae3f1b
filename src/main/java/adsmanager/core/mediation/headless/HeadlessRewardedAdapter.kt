/*
 * Rewarded variant of the headless full-screen adapter. It fixes the ad type to REWARDED and
 * passes everything else through unchanged.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.AdType
import adsmanager.core.configuration.WildAdUnitConfig

import kotlinx.coroutines.CoroutineScope

class HeadlessRewardedAdapter(
    adUnitId: String,
    config: WildAdUnitConfig,
    scope: CoroutineScope
) : HeadlessFullScreenAdAdapter(adUnitId, AdType.REWARDED, config, scope)
