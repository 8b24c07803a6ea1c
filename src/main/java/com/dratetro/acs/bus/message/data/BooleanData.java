/*
 * Wraps a non-null Boolean so it reads as the text "true" or "false", as a boolean, or as 1 or 0
 * through asInt and asLong; other conversions still throw DataFormatException.
 */
package com.dratetro.acs.bus.message.data;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class BooleanData extends BaseData<Boolean> implements SimpleTypeData {

    /**
     * A null argument is rejected by the base constructor with IllegalArgumentException.
     */
    public BooleanData(@Nonnull Boolean data) {
        super(data);
    }

    @Override
    @Nonnull
    public String asText() {
        return String.valueOf(data);
    }

    @Override
    public boolean asBoolean() {
        return data;
    }

    @Override
    public int asInt() {
        // true maps to 1 and false to 0. Float and double conversions still throw.
        return data ? 1 : 0;
    }

    @Override
    public long asLong() {
        return data ? 1 : 0;
    }
}
