package adsmanager.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * KotlinX Serialization custom serializer for AdType enum.
 * Maps between string representations (e.g., "interstitial", "rewardedVideo")
 * and the enum values. Unknown values default to INTERSTITIAL.
 */
object AdTypeSerializer : KSerializer<AdType> {
    /**
     * Encoded as a bare string such as "rewardedVideo", not as an object or an integer.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "AdType", PrimitiveKind.STRING
    )

    override fun serialize(encoder: Encoder, value: AdType) {
        encoder.encodeString(value.getStringValue())
    }

    /**
     * Unrecognised strings decode to INTERSTITIAL through withValue, so new type names never fail
     * decoding.
     */
    override fun deserialize(decoder: Decoder): AdType {
        return AdType.withValue(decoder.decodeString())
    }
}
