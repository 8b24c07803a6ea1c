package com.dratetro.acs.bus.service.status;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/** Status code enum */
@JsonSerialize(using = StatusCodeSerializer.class)
public enum StatusCode {

    /**
     * Each constant's string is its lowercase wire form. StatusCodeSerializer writes it, and
     * fromString matches it.
     */
    OK("ok"),
    WARNING("warning"),
    ERROR("error"),
    STOPPED("stopped"),
    SUSPENDED("suspended"),
    OFFLINE("offline"),
    UNKNOWN("unknown");

    private final String status;

    StatusCode(String status) {
        this.status = status;
    }

    /**
     * Get status string
     *
     * @return the string form of the current status code
     */
    public String getStatus() {
        return status;
    }

    /**
     * Get status from string
     *
     * @param status String representing the status
     * @return status code, or null if the string matches none
     */
    public static StatusCode fromString(String status) {
        StatusCode statusCode = null;

        // Lowercasing makes the match case-insensitive, so "OK" and "ok" both map to OK. A null
        // status throws NullPointerException here.
        switch (status.toLowerCase()) {
            case "ok":
                statusCode = StatusCode.OK;
                break;

            case "warning":
                statusCode = StatusCode.WARNING;
                break;

            case "error":
                statusCode = StatusCode.ERROR;
                break;

            case "offline":
                statusCode = StatusCode.OFFLINE;
                break;

            case "stopped":
                statusCode = StatusCode.STOPPED;
                break;

            case "suspended":
                statusCode = StatusCode.SUSPENDED;
                break;

            case "unknown":
                statusCode = StatusCode.UNKNOWN;
                break;
        }

        // Stays null when no case matches, including for an empty string.
        return statusCode;
    }

    /**
     * This is a debug form such as StatusCode{status='ok'}, not the wire form; use getStatus for
     * that.
     */
    @Override
    public String toString() {
        return "StatusCode{" +
                "status='" + status + '\'' +
                '}';
    }
}
