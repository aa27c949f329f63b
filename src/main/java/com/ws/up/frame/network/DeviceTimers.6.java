package com.ws.up.frame.network;

import com.ws.up.base.protocol.Message2;
import com.ws.up.base.protocol.Messages;
import com.ws.up.frame.UniId;
import com.ws.utils.PortableOrm.ValueWrapper;
import java.util.Map;

public class DeviceTimers {

    public static class ConfigCache extends LocalEvent {
        ConfigCache(UniId uniId) {
            super(uniId);
        }
    }

    /**
     * Wraps a dynamic protocol frame so it can be stored as raw bytes: wrap parses bytes into the
     * frame, and unwrap turns it back into bytes.
     */
    public static class ProtocolMessage implements ValueWrapper<byte[], ProtocolMessage> {

        /**
         * Starts as an empty frame, so the reads below work before wrap is ever called.
         */
        public Messages.DynamicMessage frame = new Messages.DynamicMessage();

        /**
         * Returns defValue when the frame has no long value under propId.
         */
        public long readLong(int propId, long defValue) {
            return frame.getLongOrDefault(propId, defValue);
        }

        /**
         * Gives the raw TLV entry for propId as stored in the frame's fields map; a plain map
         * lookup yields null for an absent id.
         */
        public Message2.TlvBase getEntry(int propId) {
            return frame.fields.get(propId);
        }

        /**
         * Replaces the whole frame with the parsed one instead of merging into it, and returns
         * this so the call can be chained.
         */
        @Override
        public ProtocolMessage wrap(byte[] value) {
            frame = Messages.DynamicMessage.parse(value);
            return this;
        }

        public byte[] toBytes() {
            return frame.toBytes();
        }

        /**
         * Hands back the serialized bytes, matching the byte[] type that wrap accepts.
         */
        @Override
        public Object unwrap() {
            return toBytes();
        }

        /**
         * Prints an empty string rather than failing when frame is null.
         */
        @Override
        public String toString() {
            return frame != null ? frame.toString() : "";
        }
    }

    /*
     * Device type codes by category; each code is registered together with
     * its English, Chinese and Korean display names.
     */
    public final static class DeviceCatalog {

        /**
         * Holds the display names for each registered code.
         */
        private static final Map<Integer, String[]> names;

        /**
         * The codes here are spread over two categories: define puts them in category 0, and the
         * register calls put them in category 1.
         */
        public static final class ClimateType {//空调以及暖通
            public static final int airCondition = define(0, new String[]{"AirCondition", "\u7a7a\u8c03", "\uc5d0\uc5b4\ucee8"});
            public static final int eFan = define(8, new String[]{"E-Fan", "\u7535\u6247", "\uc120\ud48d\uae30"});
            public static final int coldFan = define(16, new String[]{"ColdFan", "\u51b7\u6c14\u6247", "\ub0c9\ud48d\uc120\ud48d\uae30"});
            public static final int warmFan = define(24, new String[]{"WarmFan", "\u6696\u6c14\u6247", "\ub09c\ud48d\uc120\ud48d\uae30"});
            public static final int warmer = define(32, new String[]{"Warmer", "\u7535\u6696\u6c14", "\uc804\uc5f4\uae30"});
            public static final int humidifier = define(40, new String[]{"Humidifier", "\u52a0\u6e7f\u5668", "\uac00\uc2b5\uae30"});
            public static final int dehumidifier = define(48, new String[]{"Dehumidifier", "\u62bd\u6e7f\u5668", "\ud0c8\uc2b5\uae30"});

            /**
             * Registered directly under category 1, so it shares the type number 0 with
             * airCondition but not its category.
             */
            public static final int exhaustFan = DeviceCatalog.register(1, 0, new String[]{"ExhaustFan", "\u901a\u98ce\u6247", "\ud658\ud48d\uae30"});
            public static final int purifier = DeviceCatalog.register(1, 8, new String[]{"Purifier", "\u7a7a\u6c14\u51c0\u5316\u5668", "\uacf5\uae30\uc815\ud654\uae30"});

            /**
             * Binds this group's type numbers to category 0.
             */
            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(0, type, labels);
            }
        }

        /**
         * The sensor codes come from categories 0, 1, 5 and 6, so no single range covers them;
         * isSensor lists each one.
         */
        public static final class SensorType { //传感器
            public static final int doorSensor = define(24, new String[]{"DoorSensor", "\u95e8\u78c1\u611f\u5e94\u5668", "\ubb38\uc13c\uc11c"});
            public static final int motionDetector = define(72, new String[]{"Motion Detector", "\u4eba\u4f53\u611f\u5e94\u5668", "\uc778\uccb4\uc13c\uc11c"});
            public static final int lightSensor = define(64, new String[]{"LightSensor", "\u5149\u7ebf\u611f\u5e94\u5668", "\uad11\uc120\uc13c\uc11c"});
            /**
             * Registered under category 0 instead of this group's define category 5.
             */
            public static final int tempHumidityDetector = DeviceCatalog.register(0, 56, new String[]{"Temp&Humidity", "\u6e29\u6e7f\u5ea6\u611f\u5e94\u5668", "\uc628\ub3c4/\uc2b5\ub3c4\uc13c\uc11c"});
            public static final int formaldehydeDetector = DeviceCatalog.register(1, 16, new String[]{"Formaldehyde", "\u7532\u919b\u68c0\u6d4b\u4eea", "\ud3ec\ub984\uc54c\ub370\ud788\ub4dc\uce21\uc815\uae30"});
            public static final int pm25Detector = DeviceCatalog.register(1, 24, new String[]{"PM 2.5", "PM2.5 \u68c0\u6d4b\u4eea", "\uce21\uc815\uae30"});
            public static final int pollutionDetector = DeviceCatalog.register(1, 32, new String[]{"Pollution", "\u7a7a\u6c14\u8d28\u91cf\u4eea", "\uacf5\uae30\uce21\uc815\uae30"});

            /**
             * Detectors from here down are registered under category 6.
             */
            public static final int fireDetector = DeviceCatalog.register(6, 16, new String[]{"FireDetecor", "\u706b\u707e\u68c0\u6d4b", "\ud654\uc7ac\uce21\uc815\uae30"});
            public static final int coalGasDetector = DeviceCatalog.register(6, 32, new String[]{"CoalGasDetector", "\u7164\u6c14\u68c0\u6d4b", "\uc11d\ud0c4\uac00\uc2a4\uce21\uc815\uae30"});
            public static final int coDetector = DeviceCatalog.register(6, 40, new String[]{"CO Detector", "\u4e00\u6c27\u5316\u78b3\u68c0\u6d4b", "\uc77c\uc0b0\ud654\ud0c4\uc18c\uce21\uc815\uc9c0"});
            public static final int naturalGasDetector = DeviceCatalog.register(6, 48, new String[]{"NaturalGasDetector", "\u5929\u7136\u6c14\u68c0\u6d4b", "\ucc9c\uc5f0\uac00\uc2a4 \uce21\uc815\uae30"});
            public static final int smogDetector = DeviceCatalog.register(6, 56, new String[]{"SmogDetector", "\u70df\u96fe\u68c0\u6d4b", "\uc2a4\ubaa8\uadf8\uce21\uc815\uae30"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(5, type, labels);
            }

            /**
             * Checks against every code declared above, one by one. A new sensor constant must
             * also be added here, or isSensor will not report it.
             */
            public static boolean isSensor(int type) {
                return type == doorSensor || type == motionDetector || type == lightSensor ||
                        type == tempHumidityDetector || type == formaldehydeDetector ||
                        type == pm25Detector || type == pollutionDetector || type == fireDetector ||
                        type == coalGasDetector || type == coDetector || type == naturalGasDetector ||
                        type == smogDetector;
            }
        }

        /**
         * Type numbers 0 to 4 are consecutive, and the range checks below depend on that order.
         */
        public final static class LightType { //灯光
            public static final int lightRgbcw = define(0, new String[]{"LightRGBCW", "RGBCW \u5168\u5f69\u706f", "RGBCW \uc62c \uceec\ub7ec \uc870\uba85\ub4f1"});
            public static final int lightRgbw = define(1, new String[]{"LightRGBW", "RGBW \u5f69\u706f", "RGBW \uceec\ub7ec \uc870\uba85\ub4f1"});
            public static final int lightRgb = define(2, new String[]{"LightRGB", "RGB \u5f69\u706f", "RGB\uceec\ub7ec \uc870\uba85\ub4f1"});
            public static final int lightCw = define(3, new String[]{"LightCW", "\u51b7\u6696\u706f", "\ub530\ub73b\ud55c/\ubc31\uc0c9 \ub4f1"});
            public static final int lightW = define(4, new String[]{"LightW", "\u767d\u5149\u706f", "\ubc31\uc0c9\ub4f1"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(5, type, labels);
            }

            /**
             * Assumes register keeps the order of type numbers within category 5, so
             * lightRgbcw..lightW covers exactly the five light codes.
             */
            public static boolean isLight(int type) {
                return lightRgbcw <= type && type <= lightW;
            }

            /**
             * Covers type numbers 0 to 2: RGBCW, RGBW and RGB.
             */
            public static boolean isRgbLight(int type) {
                return lightRgbcw <= type && type <= lightRgb;
            }
            /**
             * Covers the types that have a white channel, type numbers 0, 1, 3 and 4. Plain RGB
             * (2) is the one light type left out.
             */
            public static boolean isWhiteLight(int type){ return lightRgbcw <= type && type <= lightRgbw || lightCw <= type && type <= lightW;}
            /**
             * Only the two types with cold and warm white channels: RGBCW and CW.
             */
            public static boolean isCctLight(int type){ return lightRgbcw == type || lightCw == type; }
        }

        /**
         * Two runs of consecutive type numbers: 16 to 19 for plug and power strips, and 112 to 119
         * for relay switches. getRelayChannel counts from the start of each run.
         */
        public final static class PowerSocketType { //电源开关执行器
            public static final int plug = define(16, new String[]{"Plug", "\u667a\u80fd\u63d2\u5ea7", "\uc9c0\ub2a5\ud615 \ucf58\uc13c\ud2b8"});
            public static final int powerStrip2 = define(17, new String[]{"PowerStrip(x2)", "\u63d2\u6392(x2)", "\uba40\ud2f0\ud0ed(x2)"});
            public static final int powerStrip3 = define(18, new String[]{"PowerStrip(x3)", "\u63d2\u6392(x3)", "\uba40\ud2f0\ud0ed(x3)"});
            public static final int powerStrip4 = define(19, new String[]{"PowerStrip(x4)", "\u63d2\u6392(x4)", "\uba40\ud2f0\ud0ed(x4)"});

            public static final int relaySwitch1 = define(112, new String[]{"RelaySwitch(x1)", "\u7ee7\u7535\u5668\u5f00\u51731\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce581\uae38"});
            public static final int relaySwitch2 = define(113, new String[]{"RelaySwitch(x2)", "\u7ee7\u7535\u5668\u5f00\u51732\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce582\uae38"});
            public static final int relaySwitch3 = define(114, new String[]{"RelaySwitch(x3)", "\u7ee7\u7535\u5668\u5f00\u51733\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce583\uae38"});
            public static final int relaySwitch4 = define(115, new String[]{"RelaySwitch(x4)", "\u7ee7\u7535\u5668\u5f00\u51734\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce584\uae38"});
            public static final int relaySwitch5 = define(116, new String[]{"RelaySwitch(x5)", "\u7ee7\u7535\u5668\u5f00\u51735\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce585\uae38"});
            public static final int relaySwitch6 = define(117, new String[]{"RelaySwitch(x6)", "\u7ee7\u7535\u5668\u5f00\u51736\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce586\uae38"});
            public static final int relaySwitch7 = define(118, new String[]{"RelaySwitch(x7)", "\u7ee7\u7535\u5668\u5f00\u51737\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce587\uae38"});
            public static final int relaySwitch8 = define(119, new String[]{"RelaySwitch(x8)", "\u7ee7\u7535\u5668\u5f00\u51738\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce588\uae38"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(5, type, labels);
            }

            /**
             * True only inside one of the two runs. A code between powerStrip4 and relaySwitch1 is
             * not a socket.
             */
            public static boolean isSocket(int type) {
                return (plug <= type && type <= powerStrip4) || (relaySwitch1 <= type && type <= relaySwitch8);
            }

            public static boolean isRelay(int type) {
                return (relaySwitch1 <= type && type <= relaySwitch8);
            }

            /**
             * Gives the 1-based position of the code in its own run, or -1 for any other code. If
             * register keeps consecutive type numbers consecutive, powerStrip3 (18) gives 18 - 16
             * + 1 = 3 and relaySwitch5 (116) gives 116 - 112 + 1 = 5. A plug and a one-channel
             * relay both give 1.
             */
            public static int getRelayChannel(int type) {
                return isSocket(type) ? (type - (isRelay(type) ? relaySwitch1 : plug) + 1) : -1;
            }
        }

        /**
         * Remotes use type numbers 8 to 15 and panels use 96 to 103. Each run must stay
         * consecutive for the range checks and getIndex to hold.
         */
        public final static class RemoteType { //远程控制设备
            public static final int remote1 = define(8, new String[]{"Remote(x1)", "\u9065\u63a7\u5668(x1)", "\ub9ac\ubaa8\ucee8(x1)"});
            public static final int remote2 = define(9, new String[]{"Remote(x2)", "\u9065\u63a7\u5668(x2)", "\ub9ac\ubaa8\ucee8(x2)"});
            public static final int remote3 = define(10, new String[]{"Remote(x3)", "\u9065\u63a7\u5668(x3)", "\ub9ac\ubaa8\ucee8(x3)"});
            public static final int remote4 = define(11, new String[]{"Remote(x4)", "\u9065\u63a7\u5668(x4)", "\ub9ac\ubaa8\ucee8(x4)"});
            public static final int remote5 = define(12, new String[]{"Remote(x5)", "\u9065\u63a7\u5668(x5)", "\ub9ac\ubaa8\ucee8(x5)"});
            public static final int remote6 = define(13, new String[]{"Remote(x6)", "\u9065\u63a7\u5668(x6)", "\ub9ac\ubaa8\ucee8(x6)"});
            public static final int remote7 = define(14, new String[]{"Remote(x7)", "\u9065\u63a7\u5668(x7)", "\ub9ac\ubaa8\ucee8(x7)"});
            public static final int remote8 = define(15, new String[]{"Remote(x8)", "\u9065\u63a7\u5668(x8)", "\ub9ac\ubaa8\ucee8(x8)"});

            public static final int panel1 = define(96, new String[]{"Panel(x1)", "\u9762\u677f\u9065\u63a7\u5668(x1)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x1)"});
            public static final int panel2 = define(97, new String[]{"Panel(x2)", "\u9762\u677f\u9065\u63a7\u5668(x2)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x2)"});
            public static final int panel3 = define(98, new String[]{"Panel(x3)", "\u9762\u677f\u9065\u63a7\u5668(x3)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x3)"});
            public static final int panel4 = define(99, new String[]{"Panel(x4)", "\u9762\u677f\u9065\u63a7\u5668(x4)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x4)"});
            public static final int panel5 = define(100, new String[]{"Panel(x5)", "\u9762\u677f\u9065\u63a7\u5668(x5)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x5)"});
            public static final int panel6 = define(101, new String[]{"Panel(x6)", "\u9762\u677f\u9065\u63a7\u5668(x6)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x6)"});
            public static final int panel7 = define(102, new String[]{"Panel(x7)", "\u9762\u677f\u9065\u63a7\u5668(x7)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x7)"});
            public static final int panel8 = define(103, new String[]{"Panel(x8)", "\u9762\u677f\u9065\u63a7\u5668(x8)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x8)"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(5, type, labels);
            }

            /**
             * Matches either run, and nothing that falls between the two runs.
             */
            public static boolean isRemoteOrPanel(int type) {
                return isRemote(type) || isPanel(type);
            }

            public static boolean isRemote(int type) {
                return (remote1 <= type && type <= remote8);
            }

            public static boolean isPanel(int type) {
                return (panel1 <= type && type <= panel8);
            }

            /**
             * Returns 1 to 8 for both remotes and panels, so the index alone does not say which
             * kind the code is. It returns -1 for any other code, and 0 never occurs. For example,
             * panel4 (99) gives 99 - 96 + 1 = 4.
             */
            public static int getIndex(int type) {
                return isRemote(type) ? type - remote1 + 1 : isPanel(type) ? type - panel1 + 1 : -1; //返回从1开始的索引0无意义
            }
        }

        /**
         * All type numbers here are registered under category 5, the same category as the light,
         * socket and remote groups, so they must not repeat any type number used there.
         */
        public final static class SmartHomeType {
            public static final int doorLock = define(32, new String[]{"DoorLock", "\u667a\u80fd\u95e8\u9501", "\uc9c0\ub2a5\ud615 \ub3c4\uc5b4\ud0a4"});
            public static final int curtain = define(40, new String[]{"Curtain", "\u667a\u80fd\u7a97\u5e18", "\uc9c0\ub2a5\ud615 \ucee4\ud2bc"});
            public static final int bell = define(48, new String[]{"Bell", "\u667a\u80fd\u95e8\u94c3", "\uc9c0\ub2a5\ud615 \ucd08\uc778\uc885"});
            public static final int visualSpeakingSys = define(56, new String[]{"VisualSpeakingSys", "\u53ef\u89c6\u5bf9\u8bb2", "\uac00\uc2dc\ud1b5\ud654"});

            /**
             * This code is separate from the PowerSocketType power strips, which use 17 to 19 in
             * the same category.
             */
            public static final int powerStrip = define(80, new String[]{"PowerStrip", "\u63d2\u6392", "\uc2a4\ud2b8\ub9bd"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(5, type, labels);
            }
        }

        /**
         * Codes in this group are registered under category 3.
         */
        public final static class HealthType { //健康直属类
            public static final int weightScale = define(0, new String[]{"WeightScale", "\u4f53\u91cd\u79e4", "\uccb4\uc911\uacc4"});
            public static final int fatDetector = define(8, new String[]{"FatDetector", "\u4f53\u8102\u4eea", "\uc9c0\ubc29\uce21\uc815\uae30"});
            public static final int bloodPressure = define(16, new String[]{"BloodPressure", "\u8840\u538b\u4eea", "\ud608\uc555\uacc4"});
            public static final int glucometer = define(24, new String[]{"Glucometer", "\u8840\u7cd6\u4eea", "\ud608\ub2f9\uacc4"});
            public static final int thermometer = define(32, new String[]{"Thermometer", "\u6e29\u5ea6\u8ba1", "\uc628\ub3c4\uacc4"});
            public static final int massageArmchair = define(40, new String[]{"MassageArmchair", "\u6309\u6469\u6905", "\uc548\ub9c8\uc758\uc790"});
            public static final int massageInstrument = define(48, new String[]{"MassageInstrument", "\u6309\u6469\u5668", "\uc548\ub9c8\uae30"});
            public static final int footBath = define(56, new String[]{"MassageInstrument", "\u6ce1\u811a\u76c6", "\ubc1c \uc53b\ub294 \ub300"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(3, type, labels);
            }
        }

        /**
         * Codes in this group are registered under category 2.
         */
        public final static class HomeApplianceType {//家用电器
            public static final int waterHeater = define(0, new String[]{"WaterHeater", "\u70ed\u6c34\u5668", "\uc628\uc218\uae30"});
            public static final int washingMachine = define(8, new String[]{"WashingMachine", "\u6d17\u8863\u673a", "\uc138\ud0c1\uae30"});
            public static final int fridge = define(16, new String[]{"Fridge", "\u51b0\u7bb1", "\ub0c9\uc7a5\uace0"});
            public static final int tv = define(24, new String[]{"TV", "\u7535\u89c6", "\ud2f0\ube44"});
            public static final int sweeper = define(32, new String[]{"Sweeper", "\u626b\u5730\u673a", "\uccad\uc18c\uae30"});
            public static final int aromatherapyMachine = define(40, new String[]{"AromatherapyMachine", "\u9999\u85b0", "\ub514\ud4e8\uc800"});
            public static final int ultravioletSterilizer = define(48, new String[]{"UltraviolateSterilizer", "\u7d2b\u5916\u6d88\u6bd2", "\uc790\uc678\uc120\uc18c\ub3c5"});
            public static final int projector = define(56, new String[]{"Projector", "\u6295\u5f71\u4eea", "\ud504\ub85c\uc81d\ud130"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(2, type, labels);
            }
        }

        /**
         * Codes in this group are registered under category 4.
         */
        public final static class KitchenType { //厨房直属类
            public static final int drinkingFountain = define(0, new String[]{"DrinkingFountain", "\u996e\u6c34\u673a", "\uc74c\uc218\uae30"});
            public static final int thermos = define(8, new String[]{"Thermos", "\u70ed\u6c34\u58f6", "\ubcf4\uc628\ubcd1"});
            public static final int electricCooker = define(16, new String[]{"ElectricCooker", "\u7535\u996d\u7172", "\uc804\uae30 \ubc25\uc1a5"});
            public static final int inductionCooker = define(24, new String[]{"InductionCooker", "\u7535\u78c1\u7089", "\uc804\uc790\ub798\uc778\uc9c0"});
            public static final int microwaveOven = define(32, new String[]{"MicrowaveOven", "\u5fae\u6ce2\u7089", "\uc804\uc790\ub808\uc778\uc9c0"});
            public static final int pressureCooker = define(40, new String[]{"PressureCooker", "\u538b\u529b\u9505", "\uc555\ub825\ubc25\uc1a5"});
            public static final int electricOven = define(48, new String[]{"ElectricOven", "\u7535\u70e4\u7bb1", "\uc804\uae30 \uc624\ube10"});
            public static final int coffeeMachine = define(56, new String[]{"CoffieMachine", "\u5496\u5561\u673a", "\ucee4\ud53c \uba38\uc2e0"});

            public static final int waterPurifier = define(64, new String[]{"WaterPurifier", "\u51c0\u6c34\u5668", "\uc815\uc218\uae30"});
            public static final int disinfectionCabinet = define(72, new String[]{"DisinfectionCabinet", "\u6d88\u6bd2\u67dc", "\uc18c\ub3c5\uae30"});
            public static final int rangeHood = define(80, new String[]{"RangeHood", "\u62bd\u6cb9\u70df\u673a", "\ud6c4\ub4dc"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(4, type, labels);
            }
        }

        /**
         * Codes in this group are registered under category 7.
         */
        public final static class PetFarmType { //宠物农场类
            public static final int soilDetector = define(0, new String[]{"SoilDetector", "\u571f\u58e4\u68c0\u6d4b", "\ud1a0\uc591\uce21\uc815\uae30"});
            public static final int autoIrrigation = define(8, new String[]{"AutoIrrigation", "\u81ea\u52a8\u704c\u6e89", "\uc790\ub3d9 \uad00\uac1c"});
            public static final int waterQualityDetector = define(16, new String[]{"WaterQualityDetector", "\u6c34\u8d28\u76d1\u6d4b", "\ubb3c\uc9c8\uce21\uc815"});
            public static final int waterVentilator = define(24, new String[]{"WaterVentilator", "\u6c34\u6c27\u6362\u6c14\u4eea", "\ubb3c\uc758 \ud658\uae30\uc6a9 \uc120\ud48d\uae30"});
            public static final int petFeeder = define(32, new String[]{"PetFeeder", "\u5ba0\u7269\u5582\u98df\u673a", "\uc0ac\ub8cc \uacf5\uae09\uae30"});
            public static final int petAntiVirus = define(40, new String[]{"PetAntiVirus", "\u5ba0\u5c4b\u6740\u6bd2\u673a", "\ubc18\ub824\ub3d9\ubb3c\uc18c\ub3c5\uae30"});

            public static final int remoteInteractive = define(48, new String[]{"RemoteInteractive", "\u5ba0\u7269\u8fdc\u7a0b\u4e92\u52a8", "\ubc18\ub824\ub3d9\ubb3c\uc6d0\uaca9\uad50\ub958"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(7, type, labels);
            }
        }
    }
}
