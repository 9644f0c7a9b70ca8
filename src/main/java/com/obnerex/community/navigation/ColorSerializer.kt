/*
 * Converts colour ints to hex strings and back, writing the shorter six-digit form whenever alpha
 * is fully opaque.
 */
package com.obnerex.community.navigation

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A colour int as "#RRGGBB" (opaque) or "#AARRGGBB". */
object ColorSerializer : KSerializer<Int> {
    override val descriptor = PrimitiveSerialDescriptor("Color", PrimitiveKind.STRING)

    /**
     * Example: 0xFF336699 has top byte 0xFF, so it becomes "#336699"; 0x80336699 keeps its alpha
     * as "#80336699".
     */
    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeString(
        if (value ushr 24 == 0xFF) "#%06X".format(value and 0xFFFFFF) else "#%08X".format(value)
    )

    override fun deserialize(decoder: Decoder): Int {
        val hex = decoder.decodeString().removePrefix("#")
        // Parsing as a Long first lets eight digits above 7FFFFFFF fit before truncating to the
        // int's bits; non-hex text throws.
        val color = hex.toLong(16).toInt()
        // Six digits mean opaque, so "#336699" gives 0xFF336699.
        return if (hex.length == 6) color or (0xFF shl 24) else color
    }
}
