package com.dratetro.acs.bus.error;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link LinkedHashSet} of bus errors
 */
public class ErrorSet extends LinkedHashSet<BusError> implements Set<BusError> {

    /**
     * Each call makes a new error with its own random incident, so repeated calls always add an
     * entry.
     */
    public void add(@Nonnull final String code, @Nullable final Map<String, String> params, @Nullable final String details) {
        this.add(new BusError(code, params, details));
    }


    /**
     * True for any error, with no level filtering.
     */
    public boolean hasErrors() {
        return !this.isEmpty();
    }



    @Deprecated
    public void add(@Nonnegative final int level, @Nonnull final String code, @Nullable final String details) {
        this.add(new BusError(level, code, details));
    }

    @Deprecated
    public void add(@Nonnull final Level level, @Nonnull final String code, @Nullable final String details) {
        this.add(new BusError(level, code, details));
    }

    @Deprecated
    public void add(@Nonnull final String level, @Nonnull final String code, @Nullable final String details) {
        this.add(new BusError(level, code, details));
    }

    /**
     * @param threshold Minimum level of errors to return
     * @return A subset of the errors in this error set, filtered by the minimum level specified
     * @deprecated Please migrate to structured errors
     */
    @Nonnull
    @Deprecated
    public ErrorSet filter(@Nonnegative final int threshold) {
        // Keeps errors whose number is at most the threshold, i.e. that severe or worse: ERR (3)
        // keeps EMERG through ERR. Errors without a level (-1) always pass.
        if (threshold < 0) {
            throw new IllegalArgumentException("Level number cannot be negative");
        }

        ErrorSet subset = new ErrorSet();
        for (BusError error : this) {
            // Each getLevel call logs a deprecation warning.
            if (error.getLevel() <= threshold) {
                subset.add(error);
            }
        }
        return subset;
    }

    /**
     * @param threshold Minimum level of errors to return
     * @return A subset of the errors in this error set, filtered by the minimum level specified
     * @deprecated Please migrate to structured errors
     */
    @Nonnull
    @Deprecated
    public ErrorSet filter(@Nonnull final Level threshold) {
        if (threshold == null) {
            throw new IllegalArgumentException("Level cannot be null");
        }

        return this.filter(threshold.getLevelNumber());
    }

    /**
     * @param threshold Minimum level of errors to return
     * @return A subset of the errors in this error set, filtered by the minimum level specified
     * @deprecated Please migrate to structured errors
     */
    @Nonnull
    @Deprecated
    public ErrorSet filter(@Nonnull final String threshold) {
        if (threshold == null) {
            throw new IllegalArgumentException("Level cannot be null");
        }

        // Accepts the spellings Level parses, e.g. "DEBUG2" sets threshold 9; invalid text throws
        // IllegalArgumentException.
        return this.filter(Level.getLevelNumberForString(threshold));
    }

    /**
     * @param threshold Minimum level of errors to check for
     * @return True if there are errors above the minimum level specified. False otherwise
     * @deprecated Please migrate to structured errors
     */
    @Deprecated
    public boolean hasErrors(@Nonnegative final int threshold) {
        // True when at least one error is at or above the threshold's severity, and errors without
        // a level always count.
        return !this.filter(threshold).isEmpty();
    }

    /**
     * @param threshold Minimum level of errors to check for
     * @return True if there are errors above the minimum level specified. False otherwise
     * @deprecated Please migrate to structured errors
     */
    @Deprecated
    public boolean hasErrors(@Nonnull final Level threshold) {
        return !this.filter(threshold).isEmpty();
    }

    /**
     * @param threshold Minimum level of errors to check for
     * @return True if there are errors above the minimum level specified. False otherwise
     * @deprecated Please migrate to structured errors
     */
    @Deprecated
    public boolean hasErrors(@Nonnull final String threshold) {
        return !this.filter(threshold).isEmpty();
    }
}
