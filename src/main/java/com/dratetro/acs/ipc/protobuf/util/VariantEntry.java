package com.dratetro.acs.ipc.protobuf.util;

import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated;

/**
 * Utility class for creating a key/value entry for SGVariantMap protobuf
 */
public class VariantEntry {

    private VariantEntry() {
    }

    /**
     * Create a key/value entry used for creating a variant map
     *
     * @param key Key name
     * @param value {@link BusIpcProtobufGenerated.SGVariant}
     * @return {@link BusIpcProtobufGenerated.SGVariantPair}
     */
    public static BusIpcProtobufGenerated.SGVariantPair createEntry(String key, BusIpcProtobufGenerated.SGVariant value) {
        // Both key and value must be non-null, since the generated setters reject null.
        return BusIpcProtobufGenerated.SGVariantPair.newBuilder().setKey(key).setValue(value).build();
    }
}
