package com.obnerex.community.downloads

import android.webkit.MimeTypeMap
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.sfdcid.SfdcId
import com.salesforce.androidsdk.rest.RestClient
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

interface DownloadRequestProcessor {
    /** Finds where a record's file can be downloaded from. */
    suspend fun findFile(id: SfdcId?, fieldType: String?): FindDownloadableResult
}

/**
 * Reads the record through the REST API. The sObject comes from the id's key prefix; fieldType
 * names the field that holds the file, by default the sObject's own file field.
 */
class RestDownloadRequestProcessor(
    private val restClient: () -> RestClient? = { GlobalServices.userManager.restClient },
) : DownloadRequestProcessor {

    override suspend fun findFile(id: SfdcId?, fieldType: String?): FindDownloadableResult {
        val recordId = id?.value ?: return FindDownloadableResult.Error("No record id")
        val (sObject, nameField, fileField) = SOBJECTS[recordId.take(3)] ?: return FindDownloadableResult.Unsupported
        val path = "/services/data/$API_VERSION/sobjects/$sObject/$recordId"
        return try {
            val client = restClient() ?: return FindDownloadableResult.Error("No REST client")
            val record = JSONObject(client.get(path))
            val fileName = record.optString(nameField).ifEmpty { null }
            val mimeType = record.optString("ContentType").ifEmpty {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName?.substringAfterLast('.')?.lowercase())
            }
            FindDownloadableResult.Downloadable(
                client.clientInfo.resolveUrl("$path/${fieldType ?: fileField}"), mimeType, fileName
            )
        } catch (e: Exception) {
            FindDownloadableResult.Error(e.message)
        }
    }

    private suspend fun RestClient.get(path: String): String = withContext(Dispatchers.IO) {
        sendSync("GET", path, null).use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} for $path")
            it.body!!.string()
        }
    }

    private companion object {
        const val API_VERSION = "v58.0"

        // key prefix to (sObject, file name field, file body field)
        val SOBJECTS = mapOf(
            "068" to Triple("ContentVersion", "PathOnClient", "VersionData"),
            "00P" to Triple("Attachment", "Name", "Body"),
            "015" to Triple("Document", "Name", "Body"),
        )
    }
}
