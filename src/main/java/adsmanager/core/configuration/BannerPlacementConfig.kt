package adsmanager.core.configuration

import adsmanager.core.AdType
import adsmanager.core.AdTypeSerializer
import adsmanager.core.BannerAutoPosition
import kotlinx.serialization.Serializable

/**
 * Configuration for a banner ad placement.
 *
 * @see BannerAutoPosition for automatic positioning options
 */
@Serializable
data class BannerPlacementConfig(
    // Identity & Behavior
    override val placementId: String = "",
    @Serializable(with = AdTypeSerializer::class)
    override val adType: AdType = AdType.BANNER,

    // Display Configuration
    val enableAutomaticDisplay: Boolean = true,
    val automaticPosition: BannerAutoPosition = BannerAutoPosition.LEFT_RIGHT,

    // Common fields
    @Serializable(with = ConfigValueSerializer::class)
    override val enabled: ConfigValue<Boolean>? = ConfigValue.Value(true),
    @Serializable(with = ConfigValueSerializer::class)
    override val maxImpressionsPerDay: ConfigValue<Int>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    override val maxImpressionsPerDayEnabled: ConfigValue<Boolean>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    override val enabledOnFirstSession: ConfigValue<Boolean>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    override val enabledForPayingUser: ConfigValue<Boolean>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    override val minIntervalBetweenImpressions: ConfigValue<Int>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    override val shouldResetImpressionTimer: ConfigValue<Boolean>? = ConfigValue.Null,
    @Serializable(with = ConfigValueSerializer::class)
    override val enableTimerBetweenImpressions: ConfigValue<Boolean>? = ConfigValue.Null,
) : PlacementConfig
