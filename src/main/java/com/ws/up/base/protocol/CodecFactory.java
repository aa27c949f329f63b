/*
 * Picks a BaseCodec subclass from a request's codec type and records the request key plus a
 * starting offset into it, from which BufProcessors are made. Codec-type code 0 maps to mode 0, 1
 * to mode 2, 2 to mode 1, and anything else to mode 3. The mode indexes modeTable for the base
 * offset (4, 64 or 0), and each subclass sets that same entry again.
 */
package com.ws.up.base.protocol;

import com.ws.up.base.comm.CommRequest;

public class CodecFactory {
    private CommRequest config = null;
    private BaseCodec codec = null;

    /** 创建适合的编码器 */
    public static BaseCodec createFor(CommRequest config) {
        BaseCodec codec = null;
        // Mode 3, from an unknown code, falls to default, so createFor returns null.
        switch(BaseCodec.modeOf(config)) {
            case 0:
                codec = new Mode0Codec(config);
                break;
            case 1:
                codec = new Mode1Codec(config);
                break;
            case 2:
                codec = new Mode2Codec(config);
                break;
            default:
                break;
        }
        return codec;
    }

    public BaseCodec getCodec() {
        return codec;
    }

    public CodecFactory(CommRequest config) {
        this.config = config;
        // A null config leaves codec null, so getCodec returns null.
        if(this.config != null) {
            codec = createFor(config);
        }
    }

    /** 基类 */
    public static class BaseCodec {
        // 各模式的基础偏移量表
        protected static final int[] modeTable = { 4, 64, 0, -1 };
        // 各模式的附加偏移量表
        protected static final int[] offsets = { 0, 0, 0, 0};
        /**
         * Index into modeTable and offsets; 3 marks a codec type that was not recognised.
         */
        int mode = 0x3;
        byte[] key = null;
        int baseOffset = -1;


        public static final int modeOf(CommRequest config) {
            int mode = 0x3;
            switch(config.codecType.getCode()) {
                case 0:
                    mode = 0x0;
                    break;
                case 1:
                    mode = 0x2;
                    break;
                case 2:
                    mode = 0x1;
                    break;
                default:
                    break;
            }
            return mode;
        }

        public BufProcessor newProcessor(boolean withOffset) {
            // The processor runs over the key array itself. offsets holds only zeros, so
            // withOffset adds nothing; e.g. mode 1 starts reading and writing at 64.
            return new BufProcessor(key, baseOffset + (withOffset ? offsets[mode] : 0));
        }

        public BaseCodec(CommRequest config) {
            key = config.key;
            mode = modeOf(config);
            // modeTable[3] is -1, but createFor never builds a codec for mode 3.
            baseOffset = modeTable[mode];
        }
    }

    // 基础偏移量 0
    public static final class Mode2Codec extends BaseCodec {
        public Mode2Codec(CommRequest config) {
            super(config);
            // Sets the value the base constructor already took from the mode.
            baseOffset = modeTable[2];
        }
    }


    // 基础偏移量 64
    public static final class Mode1Codec extends BaseCodec {
        public Mode1Codec(CommRequest config) {
            super(config);
            baseOffset = modeTable[1];
        }
    }

    // 基础偏移量 4
    public static final class Mode0Codec extends BaseCodec {
        public Mode0Codec(CommRequest config) {
            super(config);
            baseOffset = modeTable[0];
        }
    }

}
