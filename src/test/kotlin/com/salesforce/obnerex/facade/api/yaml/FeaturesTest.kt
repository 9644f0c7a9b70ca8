/*
 * Reads a features YAML document through Jackson, with the Kotlin module, into Features. The tests
 * check the mapped sections and that a missing required section is rejected.
 */
package com.salesforce.obnerex.facade.api.yaml

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.exc.MismatchedInputException
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.File

class FeaturesTest {
    private val mapper = ObjectMapper(YAMLFactory()).registerKotlinModule()
    /**
     * futureSection is unknown to Features, yet the read succeeds. userPermission fills
     * permissions, and marketingCloud, absent here, reads as null.
     */
    private val yaml = """
        servers:
          communityUrl: https://acme.example.com
        auth: {}
        ailtn: {}
        push: {}
        branding:
          primaryColor: "#112233"
          logo: {xHigh: logo.png}
        crashes: {}
        securitySDK: {}
        userPermission:
          CAMERA: {description: Scan badges}
        futureSection: 1
    """.trimIndent()

    @Test
    fun readsFeatures() {
        val features = mapper.readValue<Features>(yaml)
        assertEquals("https://acme.example.com", features.servers!!.communityUrl)
        // The logo path string becomes a File.
        assertEquals(File("logo.png"), features.branding.logo!!.xHigh)
        assertEquals(mapOf(PermissionName.CAMERA to Permission("Scan badges")), features.permissions)
        assertNull(features.marketingCloud)
    }

    @Test
    fun missingRequiredSectionFails() {
        assertThrows(MismatchedInputException::class.java) {
            // Dropping the auth section must make the read fail.
            mapper.readValue<Features>(yaml.replace("auth: {}", ""))
        }
    }
}
