/*
 * Immutable options for a channel subscription: a shared-subscription name, and a flag derived
 * from it saying whether the subscription is shared. Equality and hashing use both fields.
 */
package com.dratetro.acs.bus.channel;

public class ChannelOptions {
    private static final String NAME_DEFAULT = "";
    public final String sharedName;
    public final boolean isShared;

    public ChannelOptions() {
        this(ChannelOptions.NAME_DEFAULT);
    }

    /**
     * @param sharedName set the name of the shared subscription
     */
    public ChannelOptions(final String sharedName) {
        if (sharedName == null)
            throw new IllegalArgumentException("'name' cannot be null.");
        this.sharedName = sharedName;
        // Shared only when the name has non-whitespace content, so a blank name such as the
        // default gives false, while " grp " gives true and the name is kept untrimmed.
        this.isShared = !this.sharedName.trim().isEmpty();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if ((o == null) || (this.getClass() != o.getClass())) return false;

        final ChannelOptions that = (ChannelOptions) o;

        if (this.isShared != that.isShared) return false;
        if (this.sharedName == null)
            return that.sharedName == null;
        return this.sharedName.equals(that.sharedName);
    }

    @Override
    public int hashCode() {
        int result = (this.isShared ? 1 : 0);
        // No null check is needed here because the constructor rejects a null name.
        result = (31 * result) + this.sharedName.hashCode();
        return result;
    }
}
