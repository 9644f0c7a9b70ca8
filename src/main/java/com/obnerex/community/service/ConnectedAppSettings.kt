package com.obnerex.community.service

import com.salesforce.androidsdk.rest.RestClient
import org.json.JSONObject

/** The connected app's custom settings, as the server holds them. */
class ConnectedAppSettings {
    /** Throws when there is no client or the server doesn't answer with the settings. */
    fun retrieveNetworkSettings(restClient: RestClient?): Map<String, String> {
        val response = restClient!!.sendSync("GET", SETTINGS_PATH, null)
        response.use {
            check(it.isSuccessful) { "Connected app settings: HTTP ${it.code}" }
            val json = JSONObject(it.body!!.string())
            return json.keys().asSequence().associateWith { key -> json.get(key).toString() }
        }
    }

    companion object {
        const val SETTINGS_PATH = "/services/data/v58.0/connect/connected-app/settings"
    }
}
