/*
 * Holds one ad placement's limits and daily impression count, plus four rule flags that each start
 * as passing and can be changed later.
 */
package adsmanager.core

data class PlacementState(
    val enabled: Boolean,
    val id: String,
    var dailyImpressionCount: Int,
    val maxImpressionsPerDay: Int,
    val maxImpressionsPerDayEnabled: Boolean,
    val adType: AdType,
    internal var passesPayingUserRule: Boolean = true,
    internal var passesFirstSessionRule: Boolean = true,
    internal var passesShowedAdRecentlyRule: Boolean = true,
    internal var passesDailyLimitRule: Boolean = true,
)
