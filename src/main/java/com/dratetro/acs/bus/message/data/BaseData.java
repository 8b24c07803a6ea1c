/*
 * Provides default behaviour for a wrapped non-null value. Every textual, numeric and date
 * conversion throws DataFormatException. The asObject forms return the value only when it already
 * has the requested type, and subclasses override the conversions they support. toString tries
 * asText and falls back to the class name with the value's own text. Equality needs the same
 * runtime class and equal values. createDateFormat hands out a single static date format set to
 * UTC.
 */
package com.dratetro.acs.bus.message.data;

import com.fasterxml.jackson.databind.JavaType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Immutable
public class BaseData<T> implements Data<T> {

    private static final Logger LOG = LoggerFactory.getLogger(BaseData.class);

    public static final String DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String DATE_FORMAT_TIMEZONE_STRING = "UTC";
    private static final TimeZone TIME_ZONE = TimeZone.getTimeZone(DATE_FORMAT_TIMEZONE_STRING);
    /**
     * One instance for the whole class; code that formats with it synchronizes on it, since
     * SimpleDateFormat is not thread-safe.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_STRING);

    protected final T data;

    protected BaseData(@Nonnull T data) {
        // The @Nonnull annotation is not enforced at run time, so this explicit check is what
        // rejects null.
        if (data == null) {
            throw new IllegalArgumentException("Data cannot be constructed from null value");
        }
        this.data = data;
    }

    /**
     * Sets UTC on every call, under the format's lock, and returns the shared format, not a new
     * one.
     */
    protected DateFormat createDateFormat() {
        synchronized (DATE_FORMAT) {
            DATE_FORMAT.setTimeZone(TIME_ZONE);
        }
        return DATE_FORMAT;
    }

    @Override
    @Nonnull
    public T get() {
        return data;
    }

    @Override
    @Nonnull
    public String asText() {
        // Base case of the conversions: each message names the runtime subclass, e.g. "Cannot
        // represent DateData as an int", since DateData does not override asInt.
        throw new DataFormatException(String.format("Cannot represent %s as text", this.getClass().getSimpleName()));
    }

    @Override
    public boolean asBoolean() {
        throw new DataFormatException(String.format("Cannot represent %s as a boolean", this.getClass().getSimpleName()));
    }

    @Override
    public int asInt() {
        throw new DataFormatException(String.format("Cannot represent %s as an int", this.getClass().getSimpleName()));
    }

    @Override
    public long asLong() {
        throw new DataFormatException(String.format("Cannot represent %s as a long", this.getClass().getSimpleName()));
    }

    @Override
    public float asFloat() {
        throw new DataFormatException(String.format("Cannot represent %s as a float", this.getClass().getSimpleName()));
    }

    @Override
    public double asDouble() {
        throw new DataFormatException(String.format("Cannot represent %s as a double", this.getClass().getSimpleName()));
    }

    @Override
    @Nonnull
    public Date asDate() {
        throw new DataFormatException(String.format("Cannot represent %s as a date", this.getClass().getSimpleName()));
    }

    @Override
    @Nonnull
    public <V> V asObject(@Nonnull Class<V> type) throws DataFormatException {
        if (type.isInstance(data)) {
            return type.cast(data);
        }
        else {
            throw new DataFormatException(String.format("Cannot represent %s as a %s", this.getClass().getSimpleName(), type.getSimpleName()));
        }
    }

    @Override
    @Nonnull
    public <V> V asObject(@Nonnull Class<V> type, Class... classes) {
        if(type.isInstance(data)) {
            return type.cast(data);
        }
        else {
            throw new DataFormatException(String.format("Cannot represent %s as a %s", this.getClass().getSimpleName(), type.getSimpleName()));
        }
    }

    @Override
    public <V> V asObject(@Nonnull JavaType javaType) {
        // Only the raw class is tested, so type arguments in javaType are not checked against the
        // wrapped value.
        if (javaType.getRawClass().isInstance(data)) {
            //noinspection unchecked
            return (V) data;
        }
        else {
            throw new DataFormatException(String.format("Cannot represent %s as a %s", this.getClass().getSimpleName(), javaType.getRawClass().getSimpleName()));
        }
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Wrappers of equal values in different subclasses are unequal; equal wrappers always
        // share a hashCode, since both use the value.
        return o != null && getClass() == o.getClass() && data.equals(((BaseData)o).data);
    }

    @Override
    public String toString() {
        try {
            return asText();
        }
        catch (DataFormatException e) {
            // Logged at trace level only; the fallback gives the simple class name with the
            // value's toString in parentheses.
            LOG.trace("Failed to represent BaseData as String", e);
            return String.format("%s(%s)", this.getClass().getSimpleName(), data.toString());
        }
    }
}
