/*
 * Plugs ConfigValue into kotlinx.serialization: serialize branches on the two subclasses, and
 * deserialize checks the null mark before using the wrapped serializer.
 */
package adsmanager.core.configuration

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Encodes [ConfigValue.Value] as the bare value and [ConfigValue.Null] as JSON null.
 */
@OptIn(ExperimentalSerializationApi::class)
class ConfigValueSerializer<T>(private val dataSerializer: KSerializer<T>) : KSerializer<ConfigValue<T>> {
    /**
     * Reports the wrapped type's descriptor, so ConfigValue<T> looks like a plain T in the schema.
     */
    override val descriptor: SerialDescriptor = dataSerializer.descriptor

    override fun serialize(encoder: Encoder, value: ConfigValue<T>) {
        when (value) {
            is ConfigValue.Value -> encoder.encodeSerializableValue(dataSerializer, value.value)
            ConfigValue.Null -> encoder.encodeNull()
        }
    }

    override fun deserialize(decoder: Decoder): ConfigValue<T> {
        // A false not-null mark means the next token is null; decodeNull consumes it, so JSON null
        // yields Null instead of failing in the wrapped serializer.
        if (!decoder.decodeNotNullMark()) {
            decoder.decodeNull()
            return ConfigValue.Null
        }
        return ConfigValue.Value(decoder.decodeSerializableValue(dataSerializer))
    }
}
