/*
 * Builds a modifiable message addressed to a service and operation. Each constructor ends in the
 * four-argument one, which sets the addressing fields and rejects a null type or realm. The
 * context, parameter, result and error containers are created once per instance. The accessors
 * return them directly, so callers fill them in place. One constructor also copies context data
 * from an existing message.
 */
package com.dratetro.acs.bus.message;

import com.dratetro.acs.bus.error.ErrorSet;
import com.dratetro.acs.bus.message.data.Data;
import com.dratetro.acs.bus.message.data.LinkedHashMapDataSet;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.bus.service.info.ServiceSignature;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MutableMessage implements Message {

    private String serviceType;
    private String serviceRealm;
    private String operation;
    private int serviceVersion;

    /**
     * Final and created with the instance, so the same objects serve for the message's whole life.
     */
    private final MutableMessageContext context = new MutableMessageContext();
    private final LinkedHashMapDataSet paramSet = new LinkedHashMapDataSet();
    private final LinkedHashMapDataSet resultSet = new LinkedHashMapDataSet();
    private final ErrorSet errors = new ErrorSet();


    private MutableMessage() {
    }

    /**
     * Takes type, realm and version straight from the signature's public fields.
     */
    public MutableMessage(@Nonnull ServiceSignature signature, String operation) {
        this(signature.type, signature.realm, signature.version, operation);
    }

    public MutableMessage(@Nonnull ServiceInfo info, String operation) {
        this(info.getServiceType(), info.getServiceRealm() , info.getServiceVersion(), operation);
    }

    public MutableMessage(@Nonnull String serviceType, @Nonnull String serviceRealm, int serviceVersion, @Nonnull String operation) {
        this();
        this.serviceType = serviceType;
        this.serviceRealm = serviceRealm;
        this.operation = operation;
        this.serviceVersion = serviceVersion;
        // Checks only type and realm; the setters called later do not rerun this check.
        validate();
    }

    /**
     * Builds the message as the four-argument constructor does, then copies every general context
     * entry of contextProvider except the one keyed "sender"; the provider's senderData set is not
     * copied at all.
     */
    public MutableMessage(@Nonnull String serviceType, @Nonnull String serviceRealm, int serviceVersion, @Nonnull String operation, @Nonnull Message contextProvider) {
        this(serviceType, serviceRealm, serviceVersion, operation);
        Set<Map.Entry<String, Data>> entries = contextProvider.context().data().entrySet();
        for (Map.Entry<String, Data> entry : entries) {
            if("sender".equals(entry.getKey())) continue;
            context().data().put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    @Nonnull
    public String getServiceType() {
        return serviceType;
    }

    @Override
    public void setServiceType(@Nonnull String serviceType) {
        this.serviceType = serviceType;
    }

    @Override
    @Nonnull
    public String getServiceRealm() {
        return serviceRealm;
    }

    @Override
    public void setServiceRealm(@Nonnull String serviceRealm) {
        this.serviceRealm = serviceRealm;
    }

    @Override
    public @Nonnegative int getServiceVersion() {
        return serviceVersion;
    }

    @Override
    public void setServiceVersion(@Nonnegative int serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    @Override
    @Nonnull
    public String getOperation() {
        return operation;
    }

    @Override
    public void setOperation(@Nonnull String operation) {
        this.operation = operation;
    }

    /**
     * Return types are narrowed to the concrete classes, so callers holding a MutableMessage get
     * LinkedHashMapDataSet and MutableMessageContext without casting.
     */
    @Override
    @Nonnull
    public MutableMessageContext context() {
        return context;
    }

    @Override
    @Nonnull
    public LinkedHashMapDataSet parameters() {
        return paramSet;
    }

    @Override
    @Nonnull
    public LinkedHashMapDataSet results() {
        return resultSet;
    }

    @Override
    @Nonnull
    public ErrorSet errors() {
        return errors;
    }

    /**
     * This class keeps no source message, so it always returns null.
     */
    @Override
    @Nullable
    public Data getOriginalMessage() {
        return null;
    }

    /**
     * Includes the toString of each nested container, so the output grows with the data sets.
     */
    @Override
    public String toString() {
        return "MutableMessage{" +
           "serviceType='" + serviceType + '\'' +
           ", serviceRealm='" + serviceRealm + '\'' +
           ", operation='" + operation + '\'' +
           ", serviceVersion=" + serviceVersion +
           ", context=" + context +
           ", paramSet=" + paramSet +
           ", resultSet=" + resultSet +
           ", errors=" + errors +
           '}';
    }

    /**
     * Throws IllegalArgumentException naming whichever of type or realm is null, checking type
     * first.
     */
    private void validate() {
        if (serviceType == null) {
            throw new IllegalArgumentException("Service type can't be NULL");
        }
        if (serviceRealm == null) {
            throw new IllegalArgumentException("Service realm can't be NULL");
        }
    }
}
