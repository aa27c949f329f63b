/*
 * Empty abstract base that green-styled fragments such as GreenSceneIconPic and GreenSetting
 * extend.
 */
package com.oe.platform.android.styles.green;

import com.oe.platform.android.base.BaseFragment;

public abstract class GreenBaseFragment extends BaseFragment {
}
