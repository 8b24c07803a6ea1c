package com.dratetro.acs.ipc.protobuf.util;

import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated;

/**
 * Utility class to simplify using {@link BusIpcProtobufGenerated.SGVariant} proto messages. This class contains static factory methods to simplify creating a
 * {@link BusIpcProtobufGenerated.SGVariant} for each variant type.
 */
public class Variant {

    /**
     * Holds only static factories, so it is never instantiated.
     */
    private Variant() {
    }

    /**
     * Create a protobuf {@link BusIpcProtobufGenerated.SGVariant} containing an integer value.
     *
     * @param value Integer value
     * @return {@link BusIpcProtobufGenerated.SGVariant}
     */
    public static BusIpcProtobufGenerated.SGVariant createVariant(int value) {
        // Each factory sets the VT_ type tag together with the matching value field. The type
        // checks in Utility.tryGetKeyValueOrDefault compare that tag.
        return BusIpcProtobufGenerated.SGVariant.newBuilder().setType(BusIpcProtobufGenerated.SGVariantType.VT_INT32).setIntValue(value).build();
    }

    /**
     * Create a protobuf {@link BusIpcProtobufGenerated.SGVariant} containing a long value.
     *
     * @param value Long value
     * @return {@link BusIpcProtobufGenerated.SGVariant}
     */
    public static BusIpcProtobufGenerated.SGVariant createVariant(long value) {
        return BusIpcProtobufGenerated.SGVariant.newBuilder().setType(BusIpcProtobufGenerated.SGVariantType.VT_INT64).setLongValue(value).build();
    }

    /**
     * Create a protobuf {@link BusIpcProtobufGenerated.SGVariant} containing a String value.
     *
     * @param value String value
     * @return {@link BusIpcProtobufGenerated.SGVariant}
     */
    public static BusIpcProtobufGenerated.SGVariant createVariant(String value) {
        // value must not be null, since the generated setter rejects it.
        return BusIpcProtobufGenerated.SGVariant.newBuilder().setType(BusIpcProtobufGenerated.SGVariantType.VT_STRING).setStringValue(value).build();
    }

    /**
     * Create a protobuf {@link BusIpcProtobufGenerated.SGVariant} containing a Map value
     *
     * @param value A {@link BusIpcProtobufGenerated.SGVariantMap}
     * @return {@link BusIpcProtobufGenerated.SGVariant}
     */
    public static BusIpcProtobufGenerated.SGVariant createVariant(BusIpcProtobufGenerated.SGVariantMap value) {
        return BusIpcProtobufGenerated.SGVariant.newBuilder().setType(BusIpcProtobufGenerated.SGVariantType.VT_MAP).setMapValue(value).build();
    }

    /**
     * Create a protobuf {@link BusIpcProtobufGenerated.SGVariant} containing a boolean value.
     *
     * @param value Boolean value
     * @return {@link BusIpcProtobufGenerated.SGVariant}
     */
    public static BusIpcProtobufGenerated.SGVariant createVariant(boolean value) {
        return BusIpcProtobufGenerated.SGVariant.newBuilder().setType(BusIpcProtobufGenerated.SGVariantType.VT_BOOL).setBoolValue(value).build();
    }

    /**
     * Create a protobuf {@link BusIpcProtobufGenerated.SGVariant} containing a SGVariantList.
     *
     * @param value SGVariantList
     * @return {@link BusIpcProtobufGenerated.SGVariant}
     */
    public static BusIpcProtobufGenerated.SGVariant createVariant(BusIpcProtobufGenerated.SGVariantList value) {
        return BusIpcProtobufGenerated.SGVariant.newBuilder().setType(BusIpcProtobufGenerated.SGVariantType.VT_LIST).setListValue(value).build();
    }

    /**
     * Extract the value contained in a protobuf {@link BusIpcProtobufGenerated.SGVariant} and return it as a string.
     *
     * @param value {@link BusIpcProtobufGenerated.SGVariant}
     * @return string representation of the variants value
     */
    static String toString(BusIpcProtobufGenerated.SGVariant value) {
        // A null variant yields a placeholder instead of throwing.
        if (value == null) {
            return "[NULL]";
        }
        // Dispatch uses the oneof field actually set, not the type tag. A variant whose tag
        // disagrees with its field prints the field's value.
        return switch (value.getValueOneofCase()) {
            case DOUBLE_VALUE -> Double.toString(value.getDoubleValue());
            case FLOAT_VALUE -> Float.toString(value.getFloatValue());
            case INT_VALUE -> Integer.toString(value.getIntValue());
            case LONG_VALUE -> Long.toString(value.getLongValue());
            case STRING_VALUE -> value.getStringValue();
            case BOOL_VALUE -> Boolean.toString(value.getBoolValue());
            case BYTES_VALUE -> value.getBytesValue().toStringUtf8();
            // Map, list and unset values land here. An unset variant reports case number 0.
            default -> String.format("[UNSUPPORTED VARIANT TYPE NUMBER: %s]", value.getValueOneofCase().getNumber());
        };
    }
}
