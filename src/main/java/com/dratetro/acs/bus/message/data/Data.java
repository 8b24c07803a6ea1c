/*
 * Wraps a non-null value of type T with conversions to text, primitives, dates and other objects,
 * and an isNull test whose meaning each implementation decides.
 */
package com.dratetro.acs.bus.message.data;

import com.fasterxml.jackson.databind.JavaType;

import java.util.Date;

import javax.annotation.Nonnull;

public interface Data<T> {

    @Nonnull
    T get();

    @Nonnull
    String asText();

    boolean asBoolean();

    int asInt();

    long asLong();

    float asFloat();

    double asDouble();

    @Nonnull
    Date asDate();

    @Nonnull
    <V> V asObject(@Nonnull Class<V> type);

    @Nonnull
    <V> V asObject(@Nonnull Class<V> type, Class... classes);

    <V> V asObject(@Nonnull JavaType javaType);

    boolean isNull();
}
