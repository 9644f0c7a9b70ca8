/*
 * Round-trips an UploadRequest through kotlinx JSON, checking the text format of timestamps,
 * UUIDs, nulls, locale and attachment data.
 */
package com.obnerex.community.feedback

import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadRequestTest {
    @Test
    fun writtenAsJsonAndReadBack() {
        val id = UUID.fromString("123e4567-e89b-12d3-a456-426614174000")
        val device = UploadRequest.Device("9.2", "92", "Android", "15", "Pixel", Locale.US)
        val request = UploadRequest(
            UploadRequest.ManagedError(1714558530123, 0, id, "app", device, null, UploadRequest.ManagedError.ErrorException("IOException")),
            UploadRequest.ErrorAttachment(1714558530123, id, "héllo", device)
        )
        // encodeDefaults makes defaulted fields such as fatal appear in the text.
        val json = Json { encodeDefaults = true }
        val text = json.encodeToString(request)
        // 1714558530123 ms becomes the UTC instant 2024-05-01T10:15:30.123Z, while 0 becomes the
        // epoch with no fraction. "héllo" is written as the base64 of its UTF-8 bytes (68 C3 A9 6C
        // 6C 6F gives aMOpbGxv). Locale.US is written as en_US, and the null userId is written
        // explicitly.
        listOf(
            "\"timestamp\":\"2024-05-01T10:15:30.123Z\"", "\"appLaunchTimestamp\":\"1970-01-01T00:00:00Z\"",
            "\"id\":\"$id\"", "\"userId\":null", "\"data\":\"aMOpbGxv\"", "\"locale\":\"en_US\"", "\"fatal\":true"
        ).forEach { assertTrue(it, it in text) }
        val back = json.decodeFromString<UploadRequest>(text)
        assertEquals("héllo", back.errorAttachment.data)
        assertEquals(Locale.US, back.managedError.device.locale)
        // Re-encoding the decoded value gives identical text, so no field is lost or changed by
        // the round trip.
        assertEquals(text, json.encodeToString(back))
    }
}
