/*
 * Defines three health verifier kinds, each holding the lower-case name written into health
 * responses; fromString turns such text back into a constant.
 */
package com.dratetro.acs.services.base;

/**
 * Enumeration of possible health verifier statuses that can be used.
 */
public enum HealthVerifier {

    DEFAULT("default"), CUSTOM("custom"), NOTSUPPORTED("notsupported");

    private final String verifier;

    HealthVerifier(String verifier) {
        this.verifier = verifier;
    }

    public String getName() {
        return verifier;
    }

    /**
     * The input is lower-cased first, so "Custom" gives CUSTOM. Unknown text returns null, and a
     * null argument throws NullPointerException.
     */
    public static HealthVerifier fromString(String status) {
        String statusLowerCase = status.toLowerCase();

        switch (statusLowerCase) {
            case "default":
                return DEFAULT;
            case "custom":
                return CUSTOM;
            case "notsupported":
                return NOTSUPPORTED;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return "HealthVerifier{" +
                "verifier='" + verifier + '\'' +
                '}';
    }
}
