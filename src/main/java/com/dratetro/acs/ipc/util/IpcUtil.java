/*
 * Static helpers that map core bus status and message options to their IPC forms and read a
 * boolean switch from the process environment. Nothing is cached, so each call reads the
 * environment again.
 */
package com.dratetro.acs.ipc.util;

import com.dratetro.acs.bus.message.MessageOptions;
import com.dratetro.acs.bus.service.status.StatusCode;
import com.dratetro.acs.ipc.api.IpcMessageOptions;
import com.dratetro.acs.ipc.api.IpcServiceStatus;

/**
 * Util class containing utility methods for the IPC module
 */
public final class IpcUtil {

    private static final String ACS_SECURITY_TRUST_SELF_SIGNED = "ACS_SECURITY_TRUST_SELF_SIGNED";

    private IpcUtil() {
    }

    /**
     * Each known core status maps one-to-one, and any other value falls to OFFLINE. A null
     * argument makes the switch throw NullPointerException.
     */
    public static IpcServiceStatus coreStatusCodeToIpc(StatusCode statusCode) {

        switch (statusCode) {
            case OK:
                return IpcServiceStatus.OK;
            case WARNING:
                return IpcServiceStatus.WARNING;
            case ERROR:
                return IpcServiceStatus.ERROR;
            case OFFLINE:
                return IpcServiceStatus.OFFLINE;
            case SUSPENDED:
                return IpcServiceStatus.SUSPENDED;
            default:
                return IpcServiceStatus.OFFLINE;
        }
    }

    /**
     * A null argument yields options from the no-arg constructor; otherwise durability, timeout
     * and the any-compatible-version flag are carried over.
     */
    public static IpcMessageOptions apiMessageOptionsToIpc(MessageOptions messageOptions) {

        IpcMessageOptions ipcMessageOptions;
        if (messageOptions == null) {
            ipcMessageOptions = new IpcMessageOptions();
        } else {
            // The long timeout is narrowed to int by a cast, so 2147483648 would become
            // -2147483648.
            ipcMessageOptions = new IpcMessageOptions(messageOptions.isDurable(), (int) messageOptions.getTimeout(),
                    messageOptions.isAnyCompatibleVersion());
        }
        return ipcMessageOptions;
    }

    /**
     * Get value of ACS_SECURITY_TRUST_SELF_SIGNED.
     *
     * @return the value of ACS_SECURITY_TRUST_SELF_SIGNED if set, else false.
     */
    public static boolean trustSelfSigned() {
        // Defaults to false when the variable is unset or blank.
        return getBooleanProperty(ACS_SECURITY_TRUST_SELF_SIGNED, false);
    }

    /**
     * An unset or blank value gives the default. Any other trimmed text is true only when it
     * equals "true" ignoring case, so "yes" or "1" give false.
     */
    private static boolean getBooleanProperty(String propertyName, boolean defaultValue) {
        String propertyValue = System.getenv(propertyName);
        if (propertyValue == null) {
            return defaultValue;
        }
        propertyValue = propertyValue.trim();
        if (propertyValue.isEmpty()) {
            return defaultValue;
        }
        return Boolean.parseBoolean(propertyValue);
    }

}
