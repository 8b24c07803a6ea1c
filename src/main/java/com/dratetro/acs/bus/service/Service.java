/*
 * Describes one service by type, realm and version, plus optional compatible versions, description
 * and scope. It is built either by Jackson from JSON or by code with a random id. The JSON creator
 * and the copy constructor both pass the versions array through the copying setter. toString gives
 * a dotted type.realm.vVersion label.
 */
package com.dratetro.acs.bus.service;

import com.dratetro.acs.bus.zone.ServiceScope;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.Arrays;
import java.util.UUID;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Jackson uses this root name only when the ObjectMapper has root-value wrapping enabled.
 */
@JsonRootName("service")
public class Service {
    private String id;
    private String serviceType;
    private String serviceRealm;
    private Integer serviceVersion;
    private int compatibleVersions[];
    private String description;
    /**
     * LOCAL holds for services built in code; the JSON creator assigns whatever scope it receives
     * afterwards.
     */
    private ServiceScope scope = ServiceScope.LOCAL;

    public Service(String serviceType, String serviceRealm, Integer serviceVersion) {
        // Each call makes a new random id, so two services built from the same arguments still
        // differ by id.
        this.id = UUID.randomUUID().toString();
        this.serviceType = serviceType;
        this.serviceRealm = serviceRealm;
        this.serviceVersion = serviceVersion;
    }

    @JsonCreator
    public Service(@JsonProperty(value = "id", required = true) String id,
            @JsonProperty(value = "serviceType", required = true) String serviceType,
            @JsonProperty(value = "serviceRealm", required = true) String serviceRealm,
            @JsonProperty(value = "serviceVersion", required = true) Integer serviceVersion,
            @JsonProperty("compatibleVersions") int[] compatibleVersions,
            @JsonProperty("description") String description,
            @JsonProperty("scope") ServiceScope scope) {
        // The chained constructor first sets a random id, which the next line replaces with the id
        // read from JSON.
        this(serviceType, serviceRealm, serviceVersion);
        this.id = id;
        this.description = description;
        this.scope = scope;
        this.setCompatibleVersions(compatibleVersions);
    }

    /**
     * Copies every field, giving a distinct compatibleVersions array while sharing the same
     * String, Integer and scope references.
     */
    public Service(Service service) {
        this.id = service.getId();
        this.serviceType = service.getServiceType();
        this.serviceRealm = service.getServiceRealm();
        this.serviceVersion = service.getServiceVersion();
        this.description = service.getDescription();
        this.scope = service.getScope();
        this.setCompatibleVersions(service.getCompatibleVersions());
    }

    @JsonProperty
    public @Nonnull
    String getId() {
        return id;
    }

    public void setId(@Nullable String id) {
        this.id = id;
    }

    @JsonProperty
    public @Nonnull
    String getServiceType() {
        return serviceType;
    }

    public void setServiceType(@Nullable String serviceType) {
        this.serviceType = serviceType;
    }

    @JsonProperty
    public @Nonnull
    String getServiceRealm() {
        return serviceRealm;
    }

    public void setServiceRealm(@Nullable String serviceRealm) {
        this.serviceRealm = serviceRealm;
    }

    @JsonProperty
    public @Nonnegative
    @Nonnull
    Integer getServiceVersion() {
        return serviceVersion;
    }

    public void setServiceVersion(@Nonnegative @Nonnull Integer serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public int[] getCompatibleVersions() {
        return compatibleVersions;
    }

    public void setCompatibleVersions(int[] compatibleVersions) {
        // Null stays null; otherwise the array is copied, so later writes to the caller's array
        // don't change this service.
        this.compatibleVersions = compatibleVersions == null ? null : Arrays.copyOf(compatibleVersions, compatibleVersions.length);
    }

    @JsonProperty
    public @Nullable
    String getDescription() {
        return description;
    }

    public void setDescription(@Nonnull String description) {
        this.description = description;
    }

    @JsonProperty
    public @Nonnull
    ServiceScope getScope() {
        return scope;
    }

    public void setScope(@Nonnull ServiceScope scope) {
        this.scope = scope;
    }

    @Override
    public String toString() {
        return this.toString(".");
    }

    /**
     * With type "auth", realm "eu", version 3 and del ".", the result is "auth.eu.v3"; a null
     * field prints as "null".
     */
    private String toString(String del) {
        return new StringBuffer()
                .append(serviceType)
                .append(del)
                .append(serviceRealm)
                .append(del)
                .append("v")
                .append(serviceVersion)
                .toString();
    }

}
