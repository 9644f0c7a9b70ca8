/*
 * Lets DataStore read and write GlobalData; an empty store yields the default instance.
 */
package com.obnerex.community.proto

import androidx.datastore.core.Serializer
import java.io.InputStream
import java.io.OutputStream

/** Stores [GlobalData] as its protobuf bytes. */
object GlobalDataSerializer : Serializer<GlobalData> {
    override val defaultValue: GlobalData = GlobalData.getDefaultInstance()
    /**
     * Malformed bytes make parseFrom throw InvalidProtocolBufferException when the store is read.
     */
    override suspend fun readFrom(input: InputStream): GlobalData = GlobalData.parseFrom(input)
    override suspend fun writeTo(t: GlobalData, output: OutputStream) = t.writeTo(output)
}
