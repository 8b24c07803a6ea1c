/*
 * Reads metrics settings from environment variables, falling back to defaults when a variable is
 * unset or unusable.
 */
package com.dratetro.acs.metrics;

public final class MetricsEnv {
    static final String ENV_METRICS_ENABLED = "ACS_METRICS_ENABLED";
    private static final String ENV_METRICS_TAG = "ACS_METRICS_TAG";
    private static final String ENV_METRICS_REPORT_INTERVAL = "ACS_METRICS_REPORT_INTERVAL";

    private MetricsEnv() {
    }

    /**
     * Computed once when the class loads; dots become underscores, so ACS_METRICS_TAG=eu.west
     * yields eu_west, and an unset or empty variable yields default.
     */
    private static final String METRIC_TAG = getString(ENV_METRICS_TAG, "default").replaceAll("\\.", "_");

    
    public static boolean isMetricsEnabled() {
        return isEnabled(ENV_METRICS_ENABLED, true);
    }

    private static String getString(String envName, String def) {
        String res = System.getenv(envName);
        if (res == null || res.isEmpty()) {
            return def;
        }
        return res;
    }

    /**
     * An empty or non-numeric value makes Integer.parseInt throw, so "abc" or "" both return def.
     */
    private static int getInt(String envName, int def) {
        String res = System.getenv(envName);
        if (res == null) {
            return def;
        }
        try {
            return Integer.parseInt(res);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean isEnabled(String envName, boolean def) {
        String enabled = System.getenv(envName);
        if (enabled == null || enabled.isEmpty()) {
            return def;
        }
        // Boolean.valueOf is true only for "true" in any letter case, so with def true an unset
        // variable leaves metrics on while a value like "yes" or "1" turns them off.
        return Boolean.valueOf(enabled);
    }

    public static String getMetricsTag() {
        return METRIC_TAG;
    }

    public static int getMetricsReportInterval() {
        return getInt(ENV_METRICS_REPORT_INTERVAL, 10);
    }

    public static String defaultPrefix() {
        return "avid.acs";
    }
}
