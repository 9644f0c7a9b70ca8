/*
 * Loads facade.yaml from the assets and parses it with Jackson's YAML mapper into Features,
 * wrapped in FacadeCompat.
 */
package com.salesforce.mysalesforce.facade.runtime

import android.content.Context
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import com.salesforce.obnerex.facade.api.yaml.Features

const val FACADE_FILE = "facade.yaml"

/** Reads the app's facade configuration from its assets. */
fun readRuntimeFacade(context: Context): FacadeCompat =
    context.assets.open(FACADE_FILE).use {
        // The Kotlin module lets Jackson fill constructor parameters, using their defaults for
        // absent keys; YAML that doesn't fit Features throws.
        FacadeCompat(YAMLMapper().registerKotlinModule().readValue<Features>(it))
    }
