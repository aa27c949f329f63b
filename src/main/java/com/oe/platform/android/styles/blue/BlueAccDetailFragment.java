/*
 * Fills the shared account detail screen's hooks with blue parts: its layout, the blue login
 * screen as the account target, and the blue register screen as the modify target.
 */
package com.oe.platform.android.styles.blue;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.AccDetail;

public class BlueAccDetailFragment extends AccDetail {

    @Override protected Class<? extends BaseFragment> getAccountClass() {
        return BlueLoginFragment.class;
    }

    @Override protected Class<? extends BaseFragment> getModifyClass() {
        return BlueRegisterFragment.class;
    }

    @Override protected int getLayoutId() {
        return R.layout.fragment_blue_acc_detail;
    }
}
