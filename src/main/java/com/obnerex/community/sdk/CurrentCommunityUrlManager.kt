package com.obnerex.community.sdk

import kotlinx.coroutines.flow.MutableStateFlow

/** The URL of the community the app shows. */
object CurrentCommunityUrlManager {
    val currentCommunityUrl = MutableStateFlow<String?>(null)
}
