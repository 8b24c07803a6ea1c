/*
 * Carries per-send settings: whether the message is durable, a timeout, and whether any compatible
 * service version is accepted. Every constructor chains into the three-argument one and fills
 * omitted values from the public defaults. So new MessageOptions() is not durable, has a timeout
 * of 10,000 and accepts any compatible version. The fields are annotated for Jackson, and equality
 * covers all three.
 */
package com.dratetro.acs.bus.message;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnegative;

/**
 * Class to hold parameters for fine-tuning the message send operation.
 */
public class MessageOptions {


    public static final long DEFAULT_TIMEOUT = 10_000;
    public static final boolean DEFAULT_DURABILITY = false;
    public static final boolean DEFAULT_COMPATIBILITY = true;



    @JsonProperty
    private boolean durable;

    @JsonProperty
    private long timeout;

    @JsonProperty
    private boolean anyCompatibleVersion;

    public MessageOptions() {
        this(DEFAULT_DURABILITY, DEFAULT_TIMEOUT, DEFAULT_COMPATIBILITY);
    }

    public MessageOptions(@Nonnegative long timeout) {
        this(DEFAULT_DURABILITY, timeout, DEFAULT_COMPATIBILITY);
    }

    public MessageOptions(boolean durable) {
        this(durable, DEFAULT_TIMEOUT, DEFAULT_COMPATIBILITY);
    }

    public MessageOptions(boolean durable, @Nonnegative long timeout) {
        this(durable, timeout, DEFAULT_COMPATIBILITY);
    }

    public MessageOptions(boolean durable, @Nonnegative long timeout, boolean anyCompatibleVersion) {
        this.durable = durable;
        this.timeout = timeout;
        this.anyCompatibleVersion = anyCompatibleVersion;
    }

    public boolean isDurable() {
        return durable;
    }

    public void setDurable(boolean durable) {
        this.durable = durable;
    }

    public @Nonnegative long getTimeout() {
        return timeout;
    }

    public void setTimeout(@Nonnegative long timeout) {
        this.timeout = timeout;
    }

    public boolean isAnyCompatibleVersion() {
        return anyCompatibleVersion;
    }

    public void setAnyCompatibleVersion(boolean anyCompatibleVersion) {
        this.anyCompatibleVersion = anyCompatibleVersion;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared, so a subclass instance never equals a plain MessageOptions, even
        // with the same values.
        if (o == null || getClass() != o.getClass()) return false;

        MessageOptions that = (MessageOptions) o;

        if (anyCompatibleVersion != that.anyCompatibleVersion) return false;
        if (durable != that.durable) return false;
        if (timeout != that.timeout) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (durable ? 1 : 0);
        // The long timeout is folded into an int by XOR of its two halves; for the defaults the
        // result is 31 * (31 * 0 + 10000) + 1 = 310001.
        result = 31 * result + (int) (timeout ^ (timeout >>> 32));
        result = 31 * result + (anyCompatibleVersion ? 1 : 0);
        return result;
    }
}
