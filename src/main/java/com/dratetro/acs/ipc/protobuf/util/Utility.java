package com.dratetro.acs.ipc.protobuf.util;

import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariant;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantList;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantMap;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantPair;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for SG protobuf structures
 */
public class Utility {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Utility() {
    }

    /**
     * Convert a SGVariantList to a list.
     *
     * @param variantList SGVariantList containing SGVariants representing Strings.
     * @return List of Strings.
     */
    public static List<String> toStringList(SGVariantList variantList) {
        var strings = new ArrayList<String>();
        // A null list throws NullPointerException here. Entries that are not strings are not
        // rejected; each yields whatever getStringValue returns for it.
        for (SGVariant variant : variantList.getValueList()) {
            strings.add(variant.getStringValue());
        }
        return strings;
    }

    /**
     * Obtain the SGVariant value of a SGVariantMap entry given its name.
     *
     * @param key The name of the variant.
     * @param map SGVariantMap containing a List of SGVariantPairs.
     * @return The variant value associated with the given key.
     */
    public static SGVariant getKeyValueFrom(String key, SGVariantMap map){
        // Linear scan in entry order. With duplicate keys the first match wins. An absent key
        // returns null. Unlike the tryGet overloads, a null map is not accepted.
        for (SGVariantPair sgVariantPair : map.getEntrySetList()) {
            // A null key never matches, because equals(null) is false.
            if (sgVariantPair.getKey().equals(key))
                return sgVariantPair.getValue();
        }
        return null;
    }

    /**
     * Obtain the boolean value for a given key or the provided default value if the key is missing.
     *
     * @param key The name of the variant.
     * @param map SGVariantMap containing a List of SGVariantPairs.
     * @param defaultValue default value to return if key is missing.
     * @return Method returns requested value or default value if key is missing.
     * @throws IllegalArgumentException if value has wrong type.
     */
    public static boolean tryGetKeyValueOrDefault(String key, SGVariantMap map, boolean defaultValue) {
        // A null map is treated like a missing key and yields the default.
        if (map != null) {
            for (SGVariantPair sgVariantPair : map.getEntrySetList()) {
                if (sgVariantPair.getKey().equals(key)) {
                    SGVariant sgVariant = sgVariantPair.getValue();
                    if (sgVariant == null)
                        return defaultValue;
                    // Only the first entry with this key is examined. A present key of another
                    // type throws instead of falling back to the default, so callers can tell
                    // "absent" from "wrong type".
                    if(sgVariant.getType() == SGVariantType.VT_BOOL)
                        return sgVariant.getBoolValue();
                    else
                        throw new IllegalArgumentException("Fetching incorrect variant type");
                }
            }
        }
        return defaultValue;
    }

    /**
     * Obtain the String value for a given key or the provided default value if the key is missing.
     *
     * @param key The name of the variant.
     * @param map SGVariantMap containing a List of SGVariantPairs.
     * @param defaultValue default value to return if key is missing.
     * @return Method returns requested value or default value if key is missing.
     * @throws IllegalArgumentException if value has wrong type.
     */
    public static String tryGetKeyValueOrDefault(String key, SGVariantMap map, String defaultValue) {
        if (map != null) {
            for (SGVariantPair sgVariantPair : map.getEntrySetList()) {
                if (sgVariantPair.getKey().equals(key)) {
                    SGVariant sgVariant = sgVariantPair.getValue();
                    if (sgVariant == null)
                        return defaultValue;
                    if(sgVariant.getType() == SGVariantType.VT_STRING)
                        return sgVariant.getStringValue();
                    else
                        throw new IllegalArgumentException("Fetching incorrect variant type");
                }
            }
        }
        return defaultValue;
    }

    /**
     * Obtain the integer value for a given key or the provided default value if the key is missing.
     *
     * @param key The name of the variant.
     * @param map SGVariantMap containing a List of SGVariantPairs.
     * @param defaultValue default value to return if key is missing.
     * @return Method returns requested value or default value if key is missing.
     * @throws IllegalArgumentException if value has wrong type.
     */
    public static int tryGetKeyValueOrDefault(String key, SGVariantMap map, int defaultValue) {
        if (map != null) {
            for (SGVariantPair sgVariantPair : map.getEntrySetList()) {
                if (sgVariantPair.getKey().equals(key)) {
                    SGVariant sgVariant = sgVariantPair.getValue();
                    if (sgVariant == null)
                        return defaultValue;
                    // Only VT_INT32 is accepted. A VT_INT64 value is rejected, not narrowed.
                    if(sgVariant.getType() == SGVariantType.VT_INT32)
                        return sgVariant.getIntValue();
                    else
                        throw new IllegalArgumentException("Fetching incorrect variant type");
                }
            }
        }
        return defaultValue;
    }

    /**
     * Obtain the long value for a given key or the provided default value if the key is missing.
     *
     * @param key The name of the variant.
     * @param map SGVariantMap containing a List of SGVariantPairs.
     * @param defaultValue default value to return if key is missing.
     * @return Method returns requested value or default value if key is missing.
     * @throws IllegalArgumentException if value has wrong type.
     */
    public static long tryGetKeyValueOrDefault(String key, SGVariantMap map, long defaultValue) {
        if (map != null) {
            for (SGVariantPair sgVariantPair : map.getEntrySetList()) {
                if (sgVariantPair.getKey().equals(key)) {
                    SGVariant sgVariant = sgVariantPair.getValue();
                    if (sgVariant == null)
                        return defaultValue;
                    // Only VT_INT64 is accepted. A VT_INT32 value is rejected, not widened.
                    if(sgVariant.getType() == SGVariantType.VT_INT64)
                        return sgVariant.getLongValue();
                    else
                        throw new IllegalArgumentException("Fetching incorrect variant type");
                }
            }
        }
        return defaultValue;
    }

    /**
     * Obtain the protobuf SGVariantList value for a given key or the provided default value if the key is missing.
     *
     * @param key The name of the variant.
     * @param map SGVariantMap containing a List of SGVariantPairs.
     * @param defaultValue default value to return if key is missing.
     * @return Method returns requested value or default value if key is missing.
     * @throws IllegalArgumentException if value has wrong type.
     */
    public static SGVariantList tryGetKeyValueOrDefault(String key, SGVariantMap map, SGVariantList defaultValue) {
        if (map != null) {
            for (SGVariantPair sgVariantPair : map.getEntrySetList()) {
                if (sgVariantPair.getKey().equals(key)) {
                    SGVariant sgVariant = sgVariantPair.getValue();
                    if (sgVariant == null)
                        return defaultValue;
                    if(sgVariant.getType() == SGVariantType.VT_LIST)
                        return sgVariant.getListValue();
                    else
                        throw new IllegalArgumentException("Fetching incorrect variant type");
                }
            }
        }
        return defaultValue;
    }

    /**
     * Obtain the protobuf SGVariantMap value for a given key or the provided default value if the key is missing.
     *
     * @param key The name of the variant.
     * @param map SGVariantMap containing a List of SGVariantPairs.
     * @param defaultValue default value to return if key is missing.
     * @return Method returns requested value or default value if key is missing.
     */
    public static SGVariantMap tryGetKeyValueOrDefault(String key, SGVariantMap map, SGVariantMap defaultValue) {
        if (map != null) {
            for (SGVariantPair sgVariantPair : map.getEntrySetList()) {
                if (sgVariantPair.getKey().equals(key)) {
                    SGVariant sgVariant = sgVariantPair.getValue();
                    if (sgVariant == null)
                        return defaultValue;
                    // Unlike the other overloads, the type tag is not checked, so a mismatched
                    // type never throws here.
                    return sgVariant.getMapValue();
                }
            }
        }
        return defaultValue;
    }

    /**
     * Convert a protobuf SGVariantMap to a Map<String,String>, each value converted to its string form
     *
     * @param protoMap SGVariantMap to be converted
     * @return Map<String,String> object
     */
    public static Map<String, String> variantStringMapToMap(SGVariantMap protoMap) {
        // The result is a mutable HashMap. A null protoMap yields an empty map.
        Map<String, String> map = new HashMap<>();
        if (protoMap != null) {
            List<SGVariantPair> entryList = protoMap.getEntrySetList();
            for (SGVariantPair pair : entryList) {
                // An entry without a value aborts the whole conversion; no partial map is
                // returned.
                if (!pair.hasValue()) {
                    throw new IllegalArgumentException("Missing variant value");
                }
                SGVariant variantValue = pair.getValue();
                // If a key repeats, the later entry overwrites the earlier one. Map and list
                // values become the unsupported-type placeholder text from Variant.toString.
                map.put(pair.getKey(), Variant.toString(variantValue));
            }
        }
        return map;
    }

    /**
     * Convert a Map<String,String> to a SGVariantMap.
     *
     * @param theMap Map<String,String> to be converted
     * @return SGVariantMap object
     */
    public static SGVariantMap mapToVariantStringMap(Map<String, String> theMap) {
        SGVariantMap.Builder mapBuilder = SGVariantMap.newBuilder();
        // A null map throws NullPointerException. Entries are added in the input map's iteration
        // order, which for a HashMap is unspecified.
        for (Map.Entry<String, String> entry : theMap.entrySet()) {
            SGVariant.Builder variantBuilder = SGVariant.newBuilder()
                    .setType(SGVariantType.VT_STRING)
                    .setStringValue(entry.getValue() == null ? "" : entry.getValue());
            SGVariantPair.Builder pairBuilder = SGVariantPair.newBuilder();
            // A null key is not converted and will be rejected by setKey.
            mapBuilder.addEntrySet(pairBuilder.setKey(entry.getKey()).setValue(variantBuilder).build());
        }
        return mapBuilder.build();
    }

    /**
     * Create 'runtime' section to wrap error details. A 'runtime' section looks as the following:
     * <pre>
     * {@code
     * "runtime": {
     *    "errorMessage": "<some_message>",
     *    "errorType": "<error_type>"
     *    }
     * }
     * </pre>
     *
     * @param errorType    Error type string
     * @param errorMessage Message about error
     * @return runtime Map containing error information
     */
    public static Map<String, String> createRuntimeMap(String errorType, String errorMessage) {
        // A fresh mutable map, so callers may add further entries.
        Map<String, String> runtime = new HashMap<>();
        return createRuntimeMap(errorType, errorMessage, runtime);
    }

    /**
     * Add error type and error message to existing Map
     *
     * @param errorType    Error type string
     * @param errorMessage Message about error
     * @param runtime      Existing Map to be extended
     * @return runtime Map enriched with error information
     */
    public static Map<String, String> createRuntimeMap(String errorType, String errorMessage, Map<String, String> runtime) {
        // The map is modified in place and the same instance is returned, so it must be mutable.
        // Existing errorType and errorMessage entries are overwritten.
        runtime.put("errorType", errorType);
        runtime.put("errorMessage", errorMessage);
        return runtime;
    }
}
