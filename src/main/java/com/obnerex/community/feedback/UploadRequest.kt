/*
 * Models the payload for reporting a fatal managed error together with a plain-text attachment to
 * App Center, each half carrying its own device record. Timestamps, UUIDs, the locale and the
 * attachment data go through custom serializers.
 */
package com.obnerex.community.feedback

import com.microsoft.appcenter.AppCenter
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
internal class UploadRequest(val managedError: ManagedError, val errorAttachment: ErrorAttachment) {

    @Serializable
    internal class Device(
        val appVersion: String,
        val appBuild: String,
        val osName: String,
        val osVersion: String,
        val model: String,
        @Serializable(with = LocaleSerializer::class)
        val locale: Locale
    ) {
        /**
         * Like the other fixed-value properties here, this is a defaulted property, so
         * kotlinx.serialization omits it from output unless the Json instance enables
         * encodeDefaults.
         */
        val sdkName: String = "appcenter.android"
        /**
         * Read from the App Center SDK once for each Device built, and typed nullable.
         */
        val sdkVersion: String? = AppCenter.getSdkVersion()
    }

    @Serializable
    internal class ErrorAttachment(
        @Serializable(with = Iso8601Serializer::class)
        val timestamp: Long,
        @Serializable(with = UUIDSerializer::class)
        val errorId: UUID,
        @Serializable(with = Base64Serializer::class)
        val data: String,
        val device: Device
    ) {
        val type: String = "errorAttachment"
        val contentType: String = "text/plain"
    }

    @Serializable
    internal class ManagedError(
        @Serializable(with = Iso8601Serializer::class)
        val timestamp: Long,
        @Serializable(with = Iso8601Serializer::class)
        val appLaunchTimestamp: Long,
        @Serializable(with = UUIDSerializer::class)
        val id: UUID,
        val processName: String,
        val device: Device,
        @Serializable(with = UUIDSerializer::class)
        val userId: UUID?,
        val exception: ErrorException
    ) {
        val type: String = "managedError"
        /**
         * Every error built from this class is marked fatal.
         */
        val fatal: Boolean = true

        @Serializable
        internal class ErrorException(
            val type: String
        ) {
            /**
             * Always empty, so no stack frames are ever sent.
             */
            val frames: Array<String> = emptyArray()
        }
    }
}
