package com.dratetro.acs.ipc.protobuf.util;

import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated;

import java.util.Collection;

/**
 * Utility class for creating a variant map
 */
public class VariantMap {

    /**
     * Create a variant map from a collection of key/value pairs
     *
     * @param items Collection of {@code <key, value>} pairs
     * @return {@link BusIpcProtobufGenerated.SGVariantMap}
     */
    public static BusIpcProtobufGenerated.SGVariantMap createMap(Collection<BusIpcProtobufGenerated.SGVariantPair> items) {
        // Copies the collection into an array to reuse the varargs overload. A null collection
        // throws here, unlike a null array.
        return createMap(items.toArray(new BusIpcProtobufGenerated.SGVariantPair[items.size()]));
    }

    /**
     * Create a variant map from vararg list of key/value entries. See {@link VariantEntry}
     *
     * @param list Vararg list of key/value entries to add to map
     * @return {@link BusIpcProtobufGenerated.SGVariantMap}
     */
    public static BusIpcProtobufGenerated.SGVariantMap createMap(BusIpcProtobufGenerated.SGVariantPair... list) {
        // A null array yields an empty map.
        if (list == null) {
            return BusIpcProtobufGenerated.SGVariantMap.newBuilder().build();
        }
        BusIpcProtobufGenerated.SGVariantMap.Builder builder = BusIpcProtobufGenerated.SGVariantMap.newBuilder();
        for (BusIpcProtobufGenerated.SGVariantPair entry : list) {
            // Entries keep their order and duplicates are not removed; Utility.getKeyValueFrom
            // returns the first match.
            builder.addEntrySet(entry);
        }
        return builder.build();
    }

}
