/*
 * Maps a device type id, or the app style alone, to the fragment class that shows its controls.
 * getDefaultControlClass picks one of three edit-group fragments from AppConfig.getStyle().
 * getControlClass tests the id against DeviceCatalog categories in a fixed order and returns the
 * class tied to the first match. Style 1 picks the green variants, style 2 the blue ones, and any
 * other style value falls to the default branch.
 */
package com.oe.platform.android.styles;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.fragment.SensorControlFragment;
import com.oe.platform.android.styles.blue.BlueEditGroupFragment;
import com.oe.platform.android.styles.blue.BlueLightControl;
import com.oe.platform.android.styles.green.GreenEditGroupFragment;
import com.oe.platform.android.styles.green.GreenLightControl;
import com.oe.platform.android.styles.sim.AirConditionerFragment;
import com.oe.platform.android.styles.sim.CommonControlFragment;
import com.oe.platform.android.styles.sim.GatewayBindFragment;
import com.oe.platform.android.styles.sim.SimEditGroupFragment;
import com.oe.platform.android.styles.sim.TvControlFragment;
import com.oe.platform.android.styles.sim.UniversalRemoteFragment;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;

public class LightControlResolver {

    /**
     * Used when there is no device id: style 1 gives the green fragment, style 2 the blue one, and
     * every other value, unknown ones included, gives the default.
     */
    public static Class<? extends BaseFragment> getDefaultControlClass() {
        switch (AppConfig.getStyle()) {
            case 1:
                return GreenEditGroupFragment.class;
            case 2:
                return BlueEditGroupFragment.class;
            default:
                return SimEditGroupFragment.class;
        }
    }

    /**
     * Branches are tried top to bottom and the first true test wins, so the pollution detector
     * check, placed before isSensor, decides that device's class whatever isSensor would say. An
     * id matching no branch leaves aClass null and returns null, so callers must handle that.
     */
    public static Class<? extends BaseFragment> getControlClass(int networkId) {
        Class<? extends BaseFragment> aClass = null;
        if (DeviceCatalog.LightType.isLight(networkId)) {
            //Light
            switch (AppConfig.getStyle()) {
                case 1:
                    aClass = GreenLightControl.class;
                    break;
                case 2:
                    aClass = BlueLightControl.class;
                    break;
                default:
                    aClass = CommonControlFragment.class;
                    break;
            }
        } else if (DeviceCatalog.DeviceTypeIds.gateway == networkId) {
            //Gateway
            aClass = GatewayBindFragment.class;
        } else if (DeviceCatalog.SensorType.pollutionDetector == networkId) {
            aClass = CommonControlFragment.class;
        } else if (DeviceCatalog.MicrowaveType.isMicrowave(networkId)) {
            //Microwave
            switch (AppConfig.getStyle()) {
                // Only style 2 changes the microwave result, sending it to BlueLightControl; style
                // 1 and the default both use CommonControlFragment.
                case 1:
                    aClass = CommonControlFragment.class;
                    break;
                case 2:
                    aClass = BlueLightControl.class;
                    break;
                default:
                    aClass = CommonControlFragment.class;
                    break;
            }
        } else if (DeviceCatalog.RemoteType.isRemoteOrPanel(networkId)) {
            //Remote control
            aClass = SensorControlFragment.class;
        } else if (DeviceCatalog.PowerSocketType.isSocket(networkId)) {
            //Socket
            aClass = CommonControlFragment.class;
        } else if (DeviceCatalog.SensorType.isSensor(networkId)) {
            // Within sensors, door sensors and motion detectors get CommonControlFragment and
            // every other sensor id gets SensorControlFragment.
            aClass = networkId == DeviceCatalog.SensorType.doorSensor || networkId == DeviceCatalog.SensorType.motionDetector
                    ? CommonControlFragment.class : SensorControlFragment.class;
        } else if (networkId == DeviceCatalog.SmartHomeType.curtain) {
            //Smart home
            aClass = CommonControlFragment.class;
        } else if (networkId == DeviceCatalog.DeviceTypeIds.irRemote) {
            aClass = UniversalRemoteFragment.class;
        } else if (networkId == DeviceCatalog.DeviceTypeIds.airCondition) {
            aClass = AirConditionerFragment.class;
        } else if (networkId == DeviceCatalog.DeviceTypeIds.tv || networkId == DeviceCatalog.DeviceTypeIds.tvBox || networkId == DeviceCatalog.DeviceTypeIds.projector) {
            aClass = TvControlFragment.class;
        }
        return aClass;
    }

}
