/*
 * Provides the category options for a SearchView filter and the filtering they select. Each option
 * pairs one of the eleven category numbers with its localized label. filter copies into a new list
 * the targets that matches accepts for that number. Categories other than ALL and GROUP test a
 * device's raw type through DeviceCatalog, and OTHER takes the devices that no named category
 * claims.
 */
package com.oe.platform.android.util;

import com.oe.platform.android.R;
import com.oe.platform.android.entity.Target;
import com.peldebex.widget.SearchView;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;

import java.util.ArrayList;
import java.util.List;

/**
 * The category filter of the target lists (device list, group and room member pickers): eleven
 * options for a SearchView's spinner, each holding its category, and filter() that keeps the
 * targets of one category.
 */
public final class FilterHelper {

    public static final int ALL = 0, LIGHT = 1, RGB_LIGHT = 2, WHITE_LIGHT = 3, GROUP = 4, SOCKET = 5,
            CURTAIN = 6, SENSOR = 7, MICROWAVE = 8, REMOTE = 9, OTHER = 10;

    /**
     * Labels are read through UiUtils.getString when the class loads, so UiUtils.init must have
     * run before FilterHelper is first used.
     */
    public static final SearchView.SelectionItem<Integer> OPTION_ALL = option(ALL, R.string.filter_all);
    public static final SearchView.SelectionItem<Integer> OPTION_LIGHT = option(LIGHT, R.string.filter_light);
    public static final SearchView.SelectionItem<Integer> OPTION_RGB_LIGHT = option(RGB_LIGHT, R.string.filter_rgb_light);
    public static final SearchView.SelectionItem<Integer> OPTION_WHITE_LIGHT = option(WHITE_LIGHT, R.string.filter_white_light);
    public static final SearchView.SelectionItem<Integer> OPTION_GROUP = option(GROUP, R.string.filter_group);
    public static final SearchView.SelectionItem<Integer> OPTION_SOCKET = option(SOCKET, R.string.filter_socket);
    public static final SearchView.SelectionItem<Integer> OPTION_CURTAIN = option(CURTAIN, R.string.filter_curtain);
    public static final SearchView.SelectionItem<Integer> OPTION_SENSOR = option(SENSOR, R.string.filter_sensor);
    public static final SearchView.SelectionItem<Integer> OPTION_MICROWAVE = option(MICROWAVE, R.string.filter_microwave);
    public static final SearchView.SelectionItem<Integer> OPTION_REMOTE = option(REMOTE, R.string.filter_remote);
    public static final SearchView.SelectionItem<Integer> OPTION_OTHER = option(OTHER, R.string.filter_other);

    private FilterHelper() {
    }

    private static SearchView.SelectionItem<Integer> option(int category, int label) {
        // The category number becomes the item's value, which filter expects back as its category.
        return new SearchView.SelectionItem<>(category, UiUtils.getString(label));
    }

    /** The targets of list that belong to category (one of the option values). */
    public static List<Target> filter(List<Target> list, int category) {
        // The input list is left as it is, and the kept targets keep their order; an empty list
        // gives an empty result.
        List<Target> result = new ArrayList<>();
        for (Target t : list) {
            if (matches(t, category)) result.add(t);
        }
        return result;
    }

    private static boolean matches(Target t, int category) {
        if (category == ALL) return true;
        if (category == GROUP) return t.isGroup();
        // Past this point only devices can match, so groups and other non-device targets appear
        // only under ALL and GROUP.
        if (!t.isDevice()) return false;
        int type = t.rawType();
        switch (category) {
            case LIGHT:
                return DeviceCatalog.LightType.isLight(type);
            case RGB_LIGHT:
                return DeviceCatalog.LightType.isRgbLight(type);
            case WHITE_LIGHT:
                return DeviceCatalog.LightType.isWhiteLight(type);
            case SOCKET:
                return DeviceCatalog.PowerSocketType.isSocket(type);
            case CURTAIN:
                return type == DeviceCatalog.SmartHomeType.curtain;
            case SENSOR:
                return DeviceCatalog.SensorType.isSensor(type);
            case MICROWAVE:
                return DeviceCatalog.MicrowaveType.isMicrowave(type);
            case REMOTE:
                return DeviceCatalog.RemoteType.isRemoteOrPanel(type);
            // Any number not handled above ends here, whether OTHER or an unknown value such as
            // 11. It keeps devices outside every named family, so a curtain is dropped here but
            // kept under CURTAIN.
            default:
                return !(DeviceCatalog.LightType.isLight(type) || DeviceCatalog.PowerSocketType.isSocket(type)
                        || type == DeviceCatalog.SmartHomeType.curtain || DeviceCatalog.SensorType.isSensor(type)
                        || DeviceCatalog.MicrowaveType.isMicrowave(type) || DeviceCatalog.RemoteType.isRemoteOrPanel(type));
        }
    }
}
