package com.obnerex.community.featureflags.ui

import androidx.databinding.BaseObservable
import com.obnerex.community.featureflags.FeatureFlagsService

/** The developer screen's flags; a toggle becomes a developer override. */
class FeatureFlagsViewModel(private val service: FeatureFlagsService) : BaseObservable() {
    val flags get() = service.flags

    fun updateFlag(name: String, enabled: Boolean) {
        service.manager.setDeveloperOverride(name, enabled)
        notifyChange()
    }
}
