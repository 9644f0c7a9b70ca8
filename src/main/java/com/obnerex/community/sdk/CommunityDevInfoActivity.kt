/*
 * Builds the flag list in code: a row is inflated from a layout for each flag, bound to that flag
 * and to one shared view model, and added to a vertical list inside a scroll view.
 */
package com.obnerex.community.sdk

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.featureflags.ui.FeatureFlagsViewModel
import com.obnerex.community.featureflagsui.databinding.FeatureFlagsItemBindingImpl

/** Developer screen: one switch per feature flag; a toggle overrides the flag. */
class CommunityDevInfoActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = FeatureFlagsViewModel(GlobalServices.featureFlags)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        viewModel.flags.forEach { flag ->
            val row = layoutInflater.inflate(R.layout.feature_flags_item, list, false)
            // The binding is built directly on the inflated row, and executePendingBindings fills
            // it in now rather than on the next frame.
            FeatureFlagsItemBindingImpl(null, row).apply {
                setFeatureFlag(flag)
                setViewModel(viewModel)
                executePendingBindings()
            }
            list.addView(row)
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }
}
