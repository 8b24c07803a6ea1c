/*
 * Holds a message's context as two data sets, general and sender, plus an emptiness test.
 */
package com.dratetro.acs.bus.message;

import com.dratetro.acs.bus.message.data.DataSet;

import javax.annotation.Nonnull;

public interface MessageContext {


    @Nonnull
    DataSet data();

    @Nonnull
    DataSet senderData();

    boolean isEmpty();



}
