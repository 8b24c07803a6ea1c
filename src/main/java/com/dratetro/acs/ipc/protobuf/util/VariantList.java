package com.dratetro.acs.ipc.protobuf.util;

import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated;

import java.util.List;

/**
 * Utility class for creating protobuf variant lists
 */
public class VariantList {

    private VariantList() {
    }

    /**
     * Create a {@link BusIpcProtobufGenerated.SGVariantList} that contains a {@link BusIpcProtobufGenerated.SGVariant}
     * of type {@link BusIpcProtobufGenerated.SGVariantType#VT_STRING} for each given String in the input list.
     *
     * @param list Strings to convert; an empty list is returned for null
     * @return {@link BusIpcProtobufGenerated.SGVariantList}
     */
    public static BusIpcProtobufGenerated.SGVariantList createList(List<String> list){
        // A null input yields an empty list instead of throwing. Any null element would fail
        // inside createVariant.
        if(list == null){
            return BusIpcProtobufGenerated.SGVariantList.newBuilder().build();
        }
        BusIpcProtobufGenerated.SGVariantList.Builder builder = BusIpcProtobufGenerated.SGVariantList.newBuilder();
        for(String value: list){
            builder.addValue(Variant.createVariant(value));
        }
        return builder.build();
    }
}
