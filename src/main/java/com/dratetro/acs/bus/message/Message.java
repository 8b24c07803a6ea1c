/*
 * Declares a bus message: the target service's type, realm and version, the operation to call,
 * data sets for context, parameters and results, and a set of errors. Only the addressing fields
 * have setters.
 */
package com.dratetro.acs.bus.message;

import com.dratetro.acs.bus.error.ErrorSet;
import com.dratetro.acs.bus.message.data.Data;
import com.dratetro.acs.bus.message.data.DataSet;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Message {

    @Nonnull
    String getServiceType();

    void setServiceType(@Nonnull String serviceType);

    @Nonnull
    String getServiceRealm();

    void setServiceRealm(@Nonnull String serviceRealm);

    @Nonnegative
    int getServiceVersion();

    void setServiceVersion(@Nonnegative int serviceVersion);

    @Nonnull
    String getOperation();

    void setOperation(@Nonnull String operation);

    @Nonnull
    MessageContext context();

    @Nonnull
    DataSet parameters();

    @Nonnull
    DataSet results();

    @Nonnull
    ErrorSet errors();

    @JsonIgnore
    @Nullable
    Data getOriginalMessage();
}
