/*
 * Binds one feature-flag row, where a Material switch shows a flag's name and enabled state, and
 * toggling the switch sends the new state to the view model. Setters mark dirty bits under the
 * object lock and request a rebind. Later, executeBindings takes and clears those bits, writes the
 * text and checked state when the flag bits are set, and installs the check listener only on a
 * full rebind. The view model is registered as observable slot 0, so its whole-object change
 * notifications mark it dirty.
 */
package com.obnerex.community.featureflagsui.databinding;

import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.obnerex.community.featureflagsui.BR;

// CheckedChangeListener interfaces
public class FeatureFlagsItemBindingImpl extends FeatureFlagsItemBinding implements com.obnerex.community.featureflagsui.generated.callback.OnCheckedChangeListener.Listener {

    /**
     * Both tables are null because the layout has no included layouts and no id-mapped views, so
     * mapBindings fills only the root.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final com.google.android.material.switchmaterial.SwitchMaterial mboundView0;
    // dirty bits: 0x1 viewModel, 0x2 featureFlag, 0x4 full rebind
    private long mDirtyFlags = 0xffffffffffffffffL;
    // listeners
    private final CompoundButton.OnCheckedChangeListener mCallback1;

    public FeatureFlagsItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // One binding slot is enough: bindings[0] is the root switch itself.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private FeatureFlagsItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            );
        this.mboundView0 = (com.google.android.material.switchmaterial.SwitchMaterial) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.obnerex.community.featureflagsui.generated.callback.OnCheckedChangeListener(this, 1);
        // Starts with a full rebind, so the first executeBindings sets the text and checked state
        // and installs the listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, because the full-rebind bit 0x4 alone passes both
                // tests in executeBindings: 0x4 & 0x6 = 0x4 and 0x4 & 0x4 = 0x4.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // This stays true from any setter or invalidateAll until executeBindings clears the
            // bits.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.featureFlag == variableId) {
            setFeatureFlag((com.obnerex.community.featureflags.FeatureFlag) variable);
        }
        else if (BR.viewModel == variableId) {
            setViewModel((com.obnerex.community.featureflags.ui.FeatureFlagsViewModel) variable);
        }
        else {
            // Ids other than the two variables are rejected here, and the binding is left
            // unchanged.
            variableSet = false;
        }
            return variableSet;
    }

    public void setFeatureFlag(@Nullable com.obnerex.community.featureflags.FeatureFlag FeatureFlag) {
        this.mFeatureFlag = FeatureFlag;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.featureFlag);
        super.requestRebind();
    }
    public void setViewModel(@Nullable com.obnerex.community.featureflags.ui.FeatureFlagsViewModel ViewModel) {
        // Registration uses slot 0, which must match case 0 in onFieldChange for view model
        // notifications to reach onChangeViewModel.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.obnerex.community.featureflags.ui.FeatureFlagsViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.obnerex.community.featureflags.ui.FeatureFlagsViewModel ViewModel, int fieldId) {
        // Only whole-object notifications count. Changes to a single property return false and
        // mark nothing dirty.
        if (fieldId == BR._all) {
            synchronized(this) {
                    // Bit 0x1 is not tested in executeBindings. The view model is read only when
                    // the check callback fires.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are read and cleared atomically, so a setter that runs during binding sets
            // bits for the next pass instead of losing them.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String featureFlagName = null;
        com.obnerex.community.featureflags.FeatureFlag featureFlag = mFeatureFlag;
        boolean featureFlagEnabled = false;
        com.obnerex.community.featureflags.ui.FeatureFlagsViewModel viewModel = mViewModel;

        // 0x6 covers featureFlag (0x2) and full rebind (0x4). After only setFeatureFlag, the bits
        // are 0x2, so the name and checked state refresh and the listener is left alone.
        if ((dirtyFlags & 0x6L) != 0) {



                // A null flag leaves the name null and the checked state false.
                if (featureFlag != null) {
                    // read featureFlag.name
                    featureFlagName = featureFlag.getName();
                    // read featureFlag.enabled
                    featureFlagEnabled = featureFlag.isEnabled();
                }
        }
        if ((dirtyFlags & 0x6L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView0, featureFlagName);
            // Once the listener is installed, a change in checked state here can fire it, and the
            // callback then reports the new flag's own state.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.mboundView0, featureFlagEnabled);
        }
        if ((dirtyFlags & 0x4L) != 0) {

            // The listener object never changes, so it is installed only on a full rebind. On the
            // first pass this happens after setChecked, so the initial state does not call back.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.mboundView0, (android.widget.CompoundButton.OnCheckedChangeListener)mCallback1, (androidx.databinding.InverseBindingListener)null);
        }
    }
    // callback impls
    public final void _internalCallbackOnCheckedChanged(int sourceId , android.widget.CompoundButton callbackArg_0, boolean callbackArg_1) {
        // localize variables for thread safety
        // featureFlag
        com.obnerex.community.featureflags.FeatureFlag featureFlag = mFeatureFlag;
        // viewModel
        com.obnerex.community.featureflags.ui.FeatureFlagsViewModel viewModel = mViewModel;
        // featureFlag != null
        boolean featureFlagJavaLangObjectNull = false;
        // viewModel != null
        boolean viewModelJavaLangObjectNull1 = false;



        // The update is skipped unless both the flag and the view model are set.
        featureFlagJavaLangObjectNull = (featureFlag) != (null);
        viewModelJavaLangObjectNull1 = (viewModel) != (null);
        if (viewModelJavaLangObjectNull1) {
            if (featureFlagJavaLangObjectNull) {
                    // The flag's name is the key, and callbackArg_1 is the switch's new checked
                    // state.
                    viewModel.updateFlag(featureFlag.getName(), callbackArg_1);
            }
        }
    }
}
