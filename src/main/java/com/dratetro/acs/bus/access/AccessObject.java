/*
 * Defines the access record exchanged on the bus, serialized under the root name access when
 * Jackson root wrapping is on. Its current shape is three AccessInfo roles, written as gateway,
 * service and client. The deprecated members expose a flat single-process identity and a set of
 * ServiceAdapters kept beside those roles. getStartTime and the adapter lookups are marked
 * JsonIgnore, so they stay local.
 */
package com.dratetro.acs.bus.access;

import com.dratetro.acs.bus.service.adapter.ServiceAdapter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.Date;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonRootName(value = "access")
public interface AccessObject
{
    @JsonProperty("gateway")
    AccessInfo getGatewayAccessInfo();

    @JsonProperty("service")
    AccessInfo getServiceAccessInfo();

    @JsonProperty("client")
    AccessInfo getClientAccessInfo();

    @JsonIgnore
    Date getStartTime();

    void setGatewayAccessInfo(AccessInfo ai);

    void setServiceAccessInfo(AccessInfo ai);

    void setClientAccessInfo(AccessInfo ai);


    @JsonProperty
    String getId();

    @JsonProperty
    @Deprecated
    String getBal();

    @JsonProperty
    @Deprecated
    String getHost();

    @JsonProperty
    @Deprecated
    Integer getPid();

    @JsonProperty
    @Deprecated
    String getPlatformId();

    @JsonProperty
    @Deprecated
    String getBuildNumber();

    /**
     * Returns null when no adapter is registered under the given service id.
     */
    @JsonIgnore
    @Nullable
    @Deprecated
    ServiceAdapter getServiceAdapter(@Nonnull String serviceId);

    @JsonIgnore
    @Nonnull
    @Deprecated
    Set<String> getServiceIds();

    @Deprecated
    void addServiceAdapter(@Nonnull ServiceAdapter serviceAdapter);

    @Deprecated
    void removeServiceAdapter(@Nonnull String serviceId);

    @JsonProperty
    @Deprecated
    String getProxyBal();

    @Deprecated
    void setProxyBal(String proxyBal);
}
