package com.dratetro.acs.bus.zone;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Service scope enum */
@JsonSerialize(using = ServiceScopeSerializer.class)
public enum ServiceScope {
    /**
     * Wire strings differ from the constant names: LOCAL is "zone" and MULTIZONE is "multi-zone".
     */
    LOCAL("zone"),
    MULTIZONE("multi-zone");

    private String scope;

    private ServiceScope(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }

    /**
     * Get service scope from a string
     *
     * @param scope String representing ACS service scope
     * @return The matching scope enum or null if scope is not one of the current {@link
     *     ServiceScope} enums
     */
    @Nullable
    public static ServiceScope fromString(@Nonnull String scope) {
        ServiceScope serviceScopeType = null;

        for (ServiceScope type : values()) {
            // Exact, case-sensitive match, so "Zone" yields null. A null argument never matches,
            // which also yields null.
            if (type.getScope().equals(scope)) {
                serviceScopeType = type;
                break;
            }
        }

        return serviceScopeType;
    }

    @Override
    public String toString() {
        return "ServiceScope{" + "scope='" + scope + '\'' + '}';
    }

    /**
     * Jackson deserializes through this method. Unlike fromString, a null or unknown value throws
     * IllegalArgumentException instead of returning null.
     */
    @JsonCreator
    public static ServiceScope create(String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }

        for (ServiceScope scope : values()) {
            if (scope.getScope().equals(value)) {
                return scope;
            }
        }

        throw new IllegalArgumentException();
    }
}
