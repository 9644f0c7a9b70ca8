package com.obnerex.community.feedback

import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes a value as a JSON string through [write] and reads it back through [read]. */
internal abstract class StringSerializer<T : Any>(
    name: String,
    private val write: (T) -> String,
    private val read: (String) -> T,
) : KSerializer<T> {
    override val descriptor = PrimitiveSerialDescriptor("com.obnerex.community.feedback.$name", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(write(value))
    override fun deserialize(decoder: Decoder): T = read(decoder.decodeString())
}

/** A locale as "en_US". */
internal object LocaleSerializer : StringSerializer<Locale>(
    "Locale", { it.toLanguageTag().replace('-', '_') }, { Locale.forLanguageTag(it.replace('_', '-')) }
)

/** Epoch milliseconds as an ISO-8601 UTC time, e.g. "2024-05-01T10:15:30.123Z". */
internal object Iso8601Serializer : StringSerializer<Long>(
    "Iso8601", { Instant.ofEpochMilli(it).toString() }, { Instant.parse(it).toEpochMilli() }
)

internal object UUIDSerializer : StringSerializer<UUID>("UUID", UUID::toString, UUID::fromString)

/** A text sent as the Base64 of its UTF-8 bytes. */
internal object Base64Serializer : StringSerializer<String>(
    "Base64",
    { Base64.getEncoder().encodeToString(it.toByteArray()) },
    { String(Base64.getDecoder().decode(it)) }
)
