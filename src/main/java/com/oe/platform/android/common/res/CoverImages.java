/*
 * Static arrays of drawable ids that pickers index into. A stored index keeps its meaning only
 * while each array keeps its order and length.
 */
package com.oe.platform.android.common.res;

import com.oe.platform.android.R;

/**
 * The pictures a user picks from: room covers, and the icons of each kind of target (the index
 * picked is kept as the target's custIcon).
 */
public final class CoverImages {

    public static final int[] covers = {R.drawable.room_cover_default, R.drawable.room_cover_warm, R.drawable.room_cover_cool, R.drawable.room_cover_green};
    public static final int[] icons = {R.drawable.pick_icon_red, R.drawable.pick_icon_green, R.drawable.pick_icon_blue, R.drawable.icon_unknown};
    public static final int[] defaultIcons = {R.drawable.icon_unknown};
    /**
     * Index 0 is the same plain group icon that loadGroupIcon shows for a null group.
     */
    public static final int[] groupIcons = {R.drawable.icon_group, R.drawable.pick_icon_red, R.drawable.pick_icon_green, R.drawable.pick_icon_blue};
    public static final int[] lightIcons = {R.drawable.icon_light, R.drawable.pick_icon_red, R.drawable.pick_icon_green, R.drawable.pick_icon_blue};
    public static final int[] remoteIcons = {R.drawable.icon_unknown, R.drawable.pick_icon_red, R.drawable.pick_icon_green, R.drawable.pick_icon_blue};
    /** One per entry of SocketLabels.labels. */
    public static final int[] socketIcons = {R.drawable.icon_unknown, R.drawable.pick_icon_red, R.drawable.pick_icon_green, R.drawable.pick_icon_blue};

    private CoverImages() {
    }
}
