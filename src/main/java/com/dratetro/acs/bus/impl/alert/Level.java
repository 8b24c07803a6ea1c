package com.dratetro.acs.bus.impl.alert;

import com.dratetro.acs.bus.service.status.StatusCode;

/**
 * The level of an Alert.
 */
public enum Level
{
    /**
     * These lowercase names become the level string in alert messages.
     */
    error,   // An notable exception occurred
    warning, // Unexpected behaviour and might lead to an exception
    info;    // Notable but expected

    /**
     * Only WARNING and ERROR rise above info. A null statusCode makes the switch throw
     * NullPointerException.
     */
    public static Level toAlertLevel( StatusCode statusCode )
    {
        switch( statusCode )
        {
        case OK:
        case STOPPED:
        case SUSPENDED:
        case OFFLINE:
        case UNKNOWN:
            return info;

        case WARNING:
            return warning;

        case ERROR:
            return error;

        default:
            return info; // Any other status code is treated as informational
        }
    }
}
