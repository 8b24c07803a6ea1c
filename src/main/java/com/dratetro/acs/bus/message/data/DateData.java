/*
 * Wraps a Date. Its text is UTC in the shared BaseData pattern: year-month-day, 'T', the time to
 * milliseconds, then a literal Z. Its long is the epoch milliseconds, and the other primitive
 * conversions still throw.
 */
package com.dratetro.acs.bus.message.data;

import java.text.DateFormat;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class DateData extends BaseData<Date> implements SimpleTypeData {

    private final DateFormat dateFormat = createDateFormat();

    public DateData(@Nonnull Date data) {
        super(data);
    }

    @Override
    @Nonnull
    public String asText() {
        // Locks the same shared format that createDateFormat locks, so formatting and the
        // time-zone reset do not run together.
        synchronized (dateFormat) {
            return dateFormat.format(data);
        }
    }

    @Override
    public long asLong() {
        return data.getTime();
    }

    @Override
    @Nonnull
    public Date asDate() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
