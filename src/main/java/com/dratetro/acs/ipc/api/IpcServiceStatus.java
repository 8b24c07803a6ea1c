/*
 * Lists service health states, each with a numeric id from 1 to 5 and a lowercase name, and looks
 * a state up from text or from its id.
 */
package com.dratetro.acs.ipc.api;

public enum IpcServiceStatus {
    OK(1, "ok"),
    WARNING(2, "warning"),
    ERROR(3, "error"),
    OFFLINE(4, "offline"),
    SUSPENDED(5, "suspended");

    private final int id;
    /**
     * getName returns this lowercase label, unlike Enum.name(), which returns the constant name
     * such as WARNING.
     */
    private final String name;

    IpcServiceStatus(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }

    public static IpcServiceStatus fromString(String status) {
        if (status == null) {
            return null;
        }

        // Matching is case-insensitive, so "Warning" yields WARNING; null input or unknown text
        // yields null.
        switch (status.toLowerCase()) {
            case "ok":
                return OK;
            case "warning":
                return WARNING;
            case "error":
                return ERROR;
            case "offline":
                return OFFLINE;
            case "suspended":
                return SUSPENDED;
            default:
                return null;
        }
    }

    public static IpcServiceStatus fromInt(int statusId) {
        for (IpcServiceStatus status : values()) {
            if (status.getId() == statusId) {
                return status;
            }
        }
        // Unknown ids fall back to OFFLINE rather than null; for example, fromInt(0) gives OFFLINE
        // and fromInt(3) gives ERROR.
        return OFFLINE;
    }

    public String getName() { return name; }
}
