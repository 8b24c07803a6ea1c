package com.dratetro.acs.bus.service.security;

/**
 * Defines access policy.
 */
public enum AccessPolicy
{
    /**
     * Forbid any access. This is the default value of the policy.
     */
    FORBIDDEN("forbidden"),
    /**
     * Access is allowed, but only for authenticated users, i.e. users with valid token.
     */
    AUTHENTICATED("authenticated"),
    /**
     * Access is allowed without any authorization.
     */
    NON_AUTHENTICATED("nonauthenticated");

    /**
     * The lowercase wire form that fromString matches against.
     */
    private final String value;

    AccessPolicy(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return this.value;
    }

    /**
     * Exact, case-sensitive match. Null, unknown or differently cased input gives FORBIDDEN; for
     * example, "Authenticated" gives FORBIDDEN.
     */
    public static AccessPolicy fromString(String value)
    {
        for (AccessPolicy accessPolicy : AccessPolicy.values())
        {
            if (accessPolicy.getValue().equals(value))
            {
                return accessPolicy;
            }
        }
        // Unknown values fall back to FORBIDDEN
        return AccessPolicy.FORBIDDEN;
    }
}
