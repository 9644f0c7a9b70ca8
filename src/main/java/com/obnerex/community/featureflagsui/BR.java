package com.obnerex.community.featureflagsui;

// Data-binding ids of the feature_flags_item layout (written by hand in the shape data binding generates).
public class BR {
  public static final int _all = 0;

  public static final int featureFlag = 1;

  public static final int viewModel = 2;
}
