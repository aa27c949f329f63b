/*
 * Pairs a sensor type with the raw bytes of its value and moves both across Android parcels. The
 * type is an enum whose ordinal is the wire code. The byte array is held by reference with no
 * length check, and its size falls back to a default when no value is set. writeToParcel and
 * CREATOR must keep the same field order: type code first, bytes second.
 */
package com.calterex.csrmesh2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sensor (or actuator) value: its type and its value as the mesh encodes it (little-endian bytes).
 */
public class SensorValue implements Parcelable {

    /** Sensor types; the ordinal is the type's code on the mesh. */
    public enum SensorType {
        /**
         * UNKNOWN takes ordinal 0 and each TYPE_n takes ordinal n, so the 256 constants cover
         * codes 0 to 255. Inserting or reordering a constant shifts every later code.
         */
        UNKNOWN, TYPE_1, TYPE_2, TYPE_3, TYPE_4, TYPE_5, TYPE_6, TYPE_7, TYPE_8, TYPE_9, TYPE_10, TYPE_11,
        TYPE_12, TYPE_13, TYPE_14, TYPE_15, TYPE_16, TYPE_17, TYPE_18, TYPE_19, TYPE_20, TYPE_21, TYPE_22,
        TYPE_23, TYPE_24, TYPE_25, TYPE_26, TYPE_27, TYPE_28, TYPE_29, TYPE_30, TYPE_31, TYPE_32, TYPE_33,
        TYPE_34, TYPE_35, TYPE_36, TYPE_37, TYPE_38, TYPE_39, TYPE_40, TYPE_41, TYPE_42, TYPE_43, TYPE_44,
        TYPE_45, TYPE_46, TYPE_47, TYPE_48, TYPE_49, TYPE_50, TYPE_51, TYPE_52, TYPE_53, TYPE_54, TYPE_55,
        TYPE_56, TYPE_57, TYPE_58, TYPE_59, TYPE_60, TYPE_61, TYPE_62, TYPE_63, TYPE_64, TYPE_65, TYPE_66,
        TYPE_67, TYPE_68, TYPE_69, TYPE_70, TYPE_71, TYPE_72, TYPE_73, TYPE_74, TYPE_75, TYPE_76, TYPE_77,
        TYPE_78, TYPE_79, TYPE_80, TYPE_81, TYPE_82, TYPE_83, TYPE_84, TYPE_85, TYPE_86, TYPE_87, TYPE_88,
        TYPE_89, TYPE_90, TYPE_91, TYPE_92, TYPE_93, TYPE_94, TYPE_95, TYPE_96, TYPE_97, TYPE_98, TYPE_99,
        TYPE_100, TYPE_101, TYPE_102, TYPE_103, TYPE_104, TYPE_105, TYPE_106, TYPE_107, TYPE_108, TYPE_109,
        TYPE_110, TYPE_111, TYPE_112, TYPE_113, TYPE_114, TYPE_115, TYPE_116, TYPE_117, TYPE_118, TYPE_119,
        TYPE_120, TYPE_121, TYPE_122, TYPE_123, TYPE_124, TYPE_125, TYPE_126, TYPE_127, TYPE_128, TYPE_129,
        TYPE_130, TYPE_131, TYPE_132, TYPE_133, TYPE_134, TYPE_135, TYPE_136, TYPE_137, TYPE_138, TYPE_139,
        TYPE_140, TYPE_141, TYPE_142, TYPE_143, TYPE_144, TYPE_145, TYPE_146, TYPE_147, TYPE_148, TYPE_149,
        TYPE_150, TYPE_151, TYPE_152, TYPE_153, TYPE_154, TYPE_155, TYPE_156, TYPE_157, TYPE_158, TYPE_159,
        TYPE_160, TYPE_161, TYPE_162, TYPE_163, TYPE_164, TYPE_165, TYPE_166, TYPE_167, TYPE_168, TYPE_169,
        TYPE_170, TYPE_171, TYPE_172, TYPE_173, TYPE_174, TYPE_175, TYPE_176, TYPE_177, TYPE_178, TYPE_179,
        TYPE_180, TYPE_181, TYPE_182, TYPE_183, TYPE_184, TYPE_185, TYPE_186, TYPE_187, TYPE_188, TYPE_189,
        TYPE_190, TYPE_191, TYPE_192, TYPE_193, TYPE_194, TYPE_195, TYPE_196, TYPE_197, TYPE_198, TYPE_199,
        TYPE_200, TYPE_201, TYPE_202, TYPE_203, TYPE_204, TYPE_205, TYPE_206, TYPE_207, TYPE_208, TYPE_209,
        TYPE_210, TYPE_211, TYPE_212, TYPE_213, TYPE_214, TYPE_215, TYPE_216, TYPE_217, TYPE_218, TYPE_219,
        TYPE_220, TYPE_221, TYPE_222, TYPE_223, TYPE_224, TYPE_225, TYPE_226, TYPE_227, TYPE_228, TYPE_229,
        TYPE_230, TYPE_231, TYPE_232, TYPE_233, TYPE_234, TYPE_235, TYPE_236, TYPE_237, TYPE_238, TYPE_239,
        TYPE_240, TYPE_241, TYPE_242, TYPE_243, TYPE_244, TYPE_245, TYPE_246, TYPE_247, TYPE_248, TYPE_249,
        TYPE_250, TYPE_251, TYPE_252, TYPE_253, TYPE_254, TYPE_255;
    }

    /** The size of a value that has not been given one: a 16-bit value. */
    static final int DEFAULT_VALUE_SIZE = 2;

    /**
     * Set only in the constructor; a null type would make getEncodedType and writeToParcel throw
     * NullPointerException.
     */
    private final SensorType type;
    /**
     * Stays null until setEncodedValue is called.
     */
    private byte[] encodedValue;

    public SensorValue(SensorType type) {
        this.type = type;
    }

    public SensorType getType() {
        return type;
    }

    public int getEncodedType() {
        // For example, TYPE_12 gives 12 and UNKNOWN gives 0.
        return type.ordinal();
    }

    public byte[] getEncodedValue() {
        // Returns the stored array itself, so changes the caller makes to it change this value.
        return encodedValue;
    }

    public void setEncodedValue(byte[] encodedValue) {
        this.encodedValue = encodedValue;
    }

    public int getEncodedValueSize() {
        // For example, with no value set this gives 2; after setEncodedValue(new byte[4]) it gives
        // 4, and an empty array gives 0.
        return encodedValue != null ? encodedValue.length : DEFAULT_VALUE_SIZE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        // A null array is written as a null marker, which createByteArray reads back as null.
        dest.writeByteArray(encodedValue);
    }

    public static final Creator<SensorValue> CREATOR = new Creator<SensorValue>() {
        @Override
        public SensorValue createFromParcel(Parcel in) {
            // Reads the type code first, matching writeToParcel; a code outside 0 to 255 makes the
            // values() lookup throw ArrayIndexOutOfBoundsException.
            SensorValue value = new SensorValue(SensorType.values()[in.readInt()]);
            value.setEncodedValue(in.createByteArray());
            return value;
        }

        @Override
        public SensorValue[] newArray(int size) {
            return new SensorValue[size];
        }
    };
}
