/*
 * Base binding for one feature-flag row. Its bindable state is the row's flag and the screen's
 * view model. They are set through the two abstract setters that a concrete subclass implements,
 * and either may be null.
 */
package com.obnerex.community.featureflagsui.databinding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.obnerex.community.featureflags.FeatureFlag;
import com.obnerex.community.featureflags.ui.FeatureFlagsViewModel;

// Binding of the feature_flags_item layout (written by hand in the shape data binding generates).
public abstract class FeatureFlagsItemBinding extends ViewDataBinding {
    @Bindable
    protected FeatureFlag mFeatureFlag;

    @Bindable
    protected FeatureFlagsViewModel mViewModel;

    /**
     * Passes the binding component, the root view and the count of observed local fields straight
     * to ViewDataBinding.
     */
    protected FeatureFlagsItemBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setFeatureFlag(@Nullable FeatureFlag featureFlag);

    public abstract void setViewModel(@Nullable FeatureFlagsViewModel viewModel);
}
