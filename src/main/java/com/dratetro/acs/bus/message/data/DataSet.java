/*
 * A map from string keys to Data values, with put overloads for common Java types and conversions
 * of the whole set to an object or to JsonData.
 */
package com.dratetro.acs.bus.message.data;

import com.fasterxml.jackson.databind.JavaType;

import java.util.Date;
import java.util.Map;

import javax.annotation.Nonnull;

public interface DataSet extends Map<String, Data> {

    String KEY_SERVICE = "service";
    String KEY_ACCESS = "access";

    void put(@Nonnull String key, @Nonnull String value);
    void put(@Nonnull String key, int value);
    void put(@Nonnull String key, long value);
    void put(@Nonnull String key, double value);
    void put(@Nonnull String key, float value);
    void put(@Nonnull String key, @Nonnull Number value);
    void put(@Nonnull String key, boolean value);
    void put(@Nonnull String key, @Nonnull Date value);
    /**
     * Overload choice is static: a boxed Integer binds to the Number form, because Java tries
     * matches without unboxing first.
     */
    void put(@Nonnull String key, Object value);

    <T> T asObject(@Nonnull Class<T> type);
    <V> V asObject(@Nonnull JavaType javaType);

    JsonData asJson();
}
