/*
 * Green-style group editor that takes all of its behaviour unchanged from EditGroup.
 */
package com.oe.platform.android.styles.green;

import com.oe.platform.android.fragment.EditGroup;

public class GreenEditGroupFragment extends EditGroup {
    private static final String TAG = GreenEditGroupFragment.class.getSimpleName();
}
