package com.oe.platform.android.styles.green;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.fragment.AccDetail;

/**
 * Green account detail screen: after logout it shows login, and the account is modified in the register
 * screen.
 */
public class GreenAccDetailFragment extends AccDetail {
@Override
    protected int getLayoutId() {
        return R.layout.fragment_green_acc_detail;
    }

    @Override
    protected Class<? extends BaseFragment> getAccountClass() {
        return GreenLoginFragment.class;
    }

    @Override
    protected Class<? extends BaseFragment> getModifyClass() {
        return GreenRegisterFragment.class;
    }
}
