package com.dratetro.acs.bus;

/**
 * Kinds of error reported to an {@link AsyncCallback}. The names are the error type identifiers
 * sent over the IPC connection.
 */
public enum CallbackErrorType {
    INTERNAL("internal"),
    FORBIDDEN_BY_POLICIES("forbiddenByPolicies"),
    FORBIDDEN_MULTIPLE("forbiddenMultiple"),
    CONNECTION("connection"),
    AUTHENTICATION("authentication");

    private final String name;

    CallbackErrorType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the type with the given name, or null for an unknown name
     */
    public static CallbackErrorType getByName(String name) {
        for (CallbackErrorType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
