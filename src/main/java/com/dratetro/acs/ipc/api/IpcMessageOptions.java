/*
 * Read-only options for one message: a durable flag, an int timeout and whether any compatible
 * version is accepted, with equality based on those values.
 */
package com.dratetro.acs.ipc.api;

import java.util.Objects;

public class IpcMessageOptions {

    /**
     * Defaults apply when a constructor leaves a field unset: not durable, timeout 10_000, and any
     * compatible version accepted.
     */
    private boolean durable = false;
    private int timeout = 10_000;
    private boolean anyCompatibleVersion = true;

    public IpcMessageOptions() {
    }

    /**
     * Leaves anyCompatibleVersion at its default of true.
     */
    public IpcMessageOptions(boolean durable, int timeout) {
        this.durable = durable;
        this.timeout = timeout;
    }

    public IpcMessageOptions(boolean durable, int timeout, boolean anyCompatibleVersion) {
        this.durable = durable;
        this.timeout = timeout;
        this.anyCompatibleVersion = anyCompatibleVersion;
    }

    public boolean isDurable() {
        return durable;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isAnyCompatibleVersion() {
        return anyCompatibleVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IpcMessageOptions)) return false;
        IpcMessageOptions that = (IpcMessageOptions) o;
        return durable == that.durable &&
                timeout == that.timeout &&
                anyCompatibleVersion == that.anyCompatibleVersion;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal options share a hash code.
        return Objects.hash(durable, timeout, anyCompatibleVersion);
    }
}
