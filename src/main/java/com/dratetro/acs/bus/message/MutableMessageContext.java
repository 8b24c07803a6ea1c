/*
 * Backs MessageContext with two data sets, one for general context data and one for sender data.
 * Both are created once and returned directly, so callers change them in place.
 */
package com.dratetro.acs.bus.message;

import com.dratetro.acs.bus.message.data.LinkedHashMapDataSet;

import javax.annotation.Nonnull;

public final class MutableMessageContext implements MessageContext {

    private final LinkedHashMapDataSet ctxDataSet = new LinkedHashMapDataSet();
    private final LinkedHashMapDataSet senderDataSet = new LinkedHashMapDataSet();


    @Override
    @Nonnull
    public LinkedHashMapDataSet data() {
        return ctxDataSet;
    }

    @Override
    @Nonnull
    public LinkedHashMapDataSet senderData() {
        return senderDataSet;
    }

    @Override
    public boolean isEmpty() {
        // True only when both sets are empty; a single sender entry makes the context non-empty.
        return ctxDataSet.isEmpty() && senderDataSet.isEmpty();
    }

    @Override
    public String toString() {
        return "MutableMessageContext{" +
           "ctxDataSet=" + ctxDataSet +
           ", senderDataSet=" + senderDataSet +
           '}';
    }
}
