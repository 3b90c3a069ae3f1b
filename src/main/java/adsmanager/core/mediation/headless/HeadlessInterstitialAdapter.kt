/*
 * Test interstitial: the shared headless full-screen simulation with its ad type fixed to
 * interstitial.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.AdType
import adsmanager.core.configuration.WildAdUnitConfig

import kotlinx.coroutines.CoroutineScope

class HeadlessInterstitialAdapter(
    adUnitId: String,
    config: WildAdUnitConfig,
    scope: CoroutineScope
) : HeadlessFullScreenAdAdapter(adUnitId, AdType.INTERSTITIAL, config, scope)
