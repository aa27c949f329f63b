package com.calterex.csrmesh2;

import com.calterex.internal.mesh_le.ByteUtils;

/**
 * This class represents the Parameter object in an MeshAction. It has methods for retrieving data in its raw form and for converting the data to:
 * <li>Little endian <code>unsigned</code> <code>int</code>/<code>long</code>
 * <li><code>SensorValue</code>
 *
 */
public class ActionParameter {

    /**
     * Holds one or more little-endian values packed end to end, or one encoded sensor value when
     * isSensor is set.
     */
    private byte[] rawValue;
    private boolean isSensor;
    private int elementSize;
    private int elementCount;

    /**
     * Constructor for Parameter object made of a number of elements of equal size.
     *
     * @param value Raw value of the parameter.
     * @param aElementSize The size in byte for each element.
     * @param elementCount The number of elements in the value.
     */

    ActionParameter(byte[] value, int aElementSize, int elementCount) {
        rawValue = value;
        isSensor = false;
        this.elementSize = aElementSize;
        this.elementCount = elementCount;
    }

    /**
     * General Constructor for Parameter object holding a single element.
     *
     * @param value Raw value of the parameter.
     * @param isSensor Is this a Sensor parameter
     */

    ActionParameter(byte[] value, boolean isSensor) {
        rawValue = value;
        this.isSensor = isSensor;
        // A single-element parameter uses the whole array as one element.
        elementSize = rawValue.length;
        elementCount = 1;
    }

    /**
     * Retrieve the raw value for this Parameter
     *
     * @return byte array containing the Raw Parameter value
     */
    public byte[] getByteArrayValue() {
        // A clone is returned, so callers cannot change the stored bytes.
        return rawValue.clone();
    }

    /**
     * Retrieve the value of this Parameter as an int array, assuming it was created with an element size and count.
     * It also assumes that the numbers in the ParameterValue are Little Endian.
     *
     * @return The value as an array of ints.
     */
    public int[] getIntArray() {
        if (isSensor) {
            throw new IllegalArgumentException("Sensor parameter value object should be retrieved with getSensorValue()");
        }
        // Each element must fit in 4 bytes; the buffer is not checked against elementSize times
        // elementCount here.
        if (elementSize > 4) {
            throw new IllegalArgumentException("Values are too large for int.");
        }
        int[] values = new int[elementCount];
        // Element i starts at byte i * elementSize; with size 2 and count 3, the offsets are 0, 2
        // and 4.
        for (int i = 0, offset = 0; i < elementCount; i++, offset += elementSize) {
            values[i] = ByteUtils.readInt(rawValue, offset, elementSize, true);
        }
        return values;
    }

    /**
     * Retrieve the value of this Parameter as a single int, assuming it was created as a single value.
     * It also assumes that the numbers in the ParameterValue are Little Endian.
     *
     * @return The value as an integer.
     */
    public int getIntValue() {
        if (isSensor) {
            throw new IllegalArgumentException("Sensor parameter value object should be retrieved with getSensorValue()");
        }
        if (rawValue.length > 4) {
            throw new IllegalArgumentException("Value is too large for int.");
        }
        // This reads all bytes as one little-endian value, so an empty array reads from a length
        // of 0.
        return ByteUtils.readInt(rawValue, 0, rawValue.length, true);
    }

    /**
     * Retrieve the value of this Parameter as an long array, assuming it was created with an element size and count.
     * It also assumes that the numbers in the ParameterValue are Little Endian.
     *
     * @return The value as an array of longs.
     */
    public long[] getLongArray() {
        if (isSensor) {
            throw new IllegalArgumentException("Sensor parameter value object should be retrieved with getSensorValue()");
        }
        // The same layout rules as getIntArray apply, with a limit of 8 bytes per element.
        if (elementSize > 8) {
            throw new IllegalArgumentException("Values are too large for long.");
        }
        long[] values = new long[elementCount];
        for (int i = 0, offset = 0; i < elementCount; i++, offset += elementSize) {
            values[i] = ByteUtils.readLong(rawValue, offset, elementSize, true);
        }
        return values;
    }

    /**
     * Retrieve the value of this Parameter as a single long, assuming it was created as a single value.
     * It also assumes that the numbers in the ParameterValue are Little Endian.
     *
     * @return The value as a long.
     */
    public long getLongValue() {
        if (isSensor) {
            throw new IllegalArgumentException("Sensor parameter value object should be retrieved with getSensorValue()");
        }
        if (rawValue.length > 8) {
            throw new IllegalArgumentException("Value is too large for long.");
        }
        return ByteUtils.readLong(rawValue, 0, rawValue.length, true);
    }

    /**
     * Retrieve the value of this Parameter as single SensorValue, assuming it was created as a Sensor value.
     * See {@link com.calterex.csrmesh2.SensorValue} for details of this object.
     *
     * @return SensorValue for the value.
     */
    public SensorValue getSensorValue() {
        if (!isSensor) {
            throw new IllegalArgumentException("Not a sensor value.");
        }
        int maxIndex = 3;
        // At least 4 bytes are needed, so an array shorter than that is rejected before decoding.
        if (maxIndex > rawValue.length - 1) {
            throw new IllegalArgumentException("Sensor parameter value data has illegal length.");
        }
        // The first two bytes are a little-endian index into SensorType.values(); an index past
        // the end of that array throws ArrayIndexOutOfBoundsException.
        SensorValue.SensorType sensorType = SensorValue.SensorType.values()[ByteUtils.readInt(rawValue, 0, 2, true)];
        SensorValue sensorValue = new SensorValue(sensorType);
        // The copy starts at byte 2, after the type bytes, and its length comes from the
        // size this sensor type expects.
        sensorValue.setEncodedValue(ByteUtils.copyOfRange(rawValue, 2, sensorValue.getEncodedValueSize(), false));
        return sensorValue;
    }
}
