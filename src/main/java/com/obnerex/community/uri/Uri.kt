package com.obnerex.community.uri

import android.net.Uri
import java.net.URI

fun URI.getAndroidUri(): Uri = Uri.parse(toString())

/** The host, lower case; null when there is none. Cookies are shared only with the same host. */
fun URI.domain(): String? = host?.lowercase()

fun String.toURI(): URI = URI(this)
