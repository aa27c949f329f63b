/*
 * Assigns GreenSceneIconPic's back button and icon grid fields from the inflated view, and clears
 * them again on unbind.
 */
package com.oe.platform.android.styles.green;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;

public class GreenSceneIconPic_ViewBinding implements Unbinder {

    private GreenSceneIconPic target;

    public GreenSceneIconPic_ViewBinding(GreenSceneIconPic target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent or if the view found has a different
        // type.
        target.mIvBack = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'mIvBack'", ImageView.class);
        target.mRvIconPic = Utils.findRequiredViewAsType(source, R.id.rv_icon_pic, "field 'mRvIconPic'", RecyclerView.class);
    }


    @Override
    public void unbind() {
        GreenSceneIconPic target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target before clearing the fields makes a second unbind hit the exception above.
        this.target = null;

        target.mIvBack = null;
        target.mRvIconPic = null;
    }
}
