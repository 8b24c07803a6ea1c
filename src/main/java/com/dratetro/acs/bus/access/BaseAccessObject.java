/*
 * Implements AccessObject, holding the three AccessInfo roles next to the deprecated flat identity
 * fields and a synchronized map of ServiceAdapters keyed by service id. The no-argument
 * constructor describes the current process and stamps startTime. The Jackson creator restores the
 * identity and roles from JSON, with startTime null and an empty adapter map. Both role setters
 * keep one rule: client info is not stored when it equals the service info, whichever of the two
 * is set last. equals, hashCode and toString cover only the flat identity fields, not the roles,
 * startTime or adapters.
 */
package com.dratetro.acs.bus.access;

import com.dratetro.acs.bus.BusAccessProperty;
import com.dratetro.acs.bus.service.adapter.ServiceAdapter;
import com.dratetro.acs.utils.JarUtils;
import com.dratetro.acs.utils.UUIDProvider;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseAccessObject implements AccessObject
{
    private static final Logger LOG = LoggerFactory.getLogger(BaseAccessObject.class);
    private static final String JAVA_BAL = "java";

    /**
     * The only non-deprecated identity field: a fresh UUID for a local object, the sender's id
     * after deserialization.
     */
    private final String id;
    @Deprecated
    private final Map<String, ServiceAdapter> servicesAdapters;
    @Deprecated
    private final String bal;
    @Deprecated
    private final String host;
    @Deprecated
    private final Integer pid;
    @Deprecated
    private final String platformId;
    @Deprecated
    private final String buildNumber;
    /**
     * Set only by the no-argument constructor; it is null on deserialized instances and never
     * serialized, because its getter is JsonIgnore.
     */
    private final Date startTime;
    /**
     * The only non-final flat field; it stays null unless set through setProxyBal or the JSON
     * creator.
     */
    @Deprecated
    private String proxyBal;
    private AccessInfo clientAccessInfo;
    private AccessInfo serviceAccessInfo;
    private AccessInfo gatewayAccessInfo;

    public BaseAccessObject()
    {
        id = UUIDProvider.uuidAsString();
        // The synchronized wrapper lets single get, put and remove calls from several threads
        // share the map.
        servicesAdapters = Collections.synchronizedMap(new HashMap<String, ServiceAdapter>());
        String[] pidAndHost = JarUtils.getPidHostInfo();
        // Throws NumberFormatException when element 0 is not an integer, so construction fails.
        pid = Integer.parseInt(pidAndHost[0]);
        host = pidAndHost[1];
        bal = (JAVA_BAL + " " + JarUtils.getJarVersion()).trim();
        // Unlike AccessInfo, no environment identifier is read here.
        platformId = JarUtils.readProperty(BusAccessProperty.PLATFORM_IDENTIFIER, AccessInfo.UNKNOWN_VALUE);
        buildNumber = JarUtils.readProperty(BusAccessProperty.SERVICE_BUILD_NUMBER, AccessInfo.UNKNOWN_VALUE);
        proxyBal = null;
        startTime = new Date();
    }

    /**
     * Role values are assigned directly, bypassing the setters, so JSON carrying equal service and
     * client info keeps both.
     */
    @JsonCreator
    public BaseAccessObject(@JsonProperty("id") String id,
            @JsonProperty("bal") String bal,
            @JsonProperty("host") String host,
            @JsonProperty("pid") Integer pid,
            @JsonProperty("platformId") String platformId,
            @JsonProperty("buildNumber") String buildNumber,
            @JsonProperty("proxyBal") String proxyBal,
            @JsonProperty("gateway") AccessInfo gatewayAccessInfo,
            @JsonProperty("service") AccessInfo serviceAccessInfo,
            @JsonProperty("client") AccessInfo clientAccessInfo)
    {
        this.id = id;
        this.serviceAccessInfo = serviceAccessInfo;
        this.gatewayAccessInfo = gatewayAccessInfo;
        this.clientAccessInfo = clientAccessInfo;
        this.startTime = null;

        // Adapters are never part of the JSON, so a deserialized object always starts with an
        // empty map.
        this.servicesAdapters = Collections.synchronizedMap(new HashMap<String, ServiceAdapter>());
        this.bal = bal;
        this.host = host;
        this.pid = pid;
        this.platformId = platformId;
        this.buildNumber = buildNumber;
        this.proxyBal = proxyBal;
    }

    @Override
    public AccessInfo getGatewayAccessInfo()
    {
        return gatewayAccessInfo;
    }

    @Override
    public AccessInfo getServiceAccessInfo()
    {
        return serviceAccessInfo;
    }

    @Override
    public AccessInfo getClientAccessInfo()
    {
        return clientAccessInfo;
    }

    @Override
    public Date getStartTime()
    {
        return startTime;
    }

    @Override
    public void setGatewayAccessInfo(AccessInfo gatewayAccessInfo)
    {
        LOG.debug("Setting gateway access info to {}", gatewayAccessInfo);
        this.gatewayAccessInfo = gatewayAccessInfo;
    }

    @Override
    public void setServiceAccessInfo(AccessInfo serviceAccessInfo)
    {
        // A null service leaves the client untouched, and the service field is then set to null
        // below.
        if (serviceAccessInfo != null)
        {
            // To avoid duplication between service and client access info
            // we drop the client access info when it equals the service one.
            if (serviceAccessInfo.equals(clientAccessInfo))
            {
                LOG.info("Service AccessInfo same as client AccessInfo."
                        + " Ignore ClientAccess and set it to null.");
                clientAccessInfo = null;
            }
        }
        LOG.debug("Setting service access info to {}", serviceAccessInfo);
        this.serviceAccessInfo = serviceAccessInfo;
    }

    @Override
    public void setClientAccessInfo(AccessInfo clientAccessInfo)
    {
        if (clientAccessInfo != null)
        {
            // To avoid duplication between service and client access info
            // we drop the client access info when it equals the service one.
            if (clientAccessInfo.equals(serviceAccessInfo))
            {
                LOG.info("Service AccessInfo same as client AccessInfo."
                        + " Ignore ClientAccess and set it to null.");
                this.clientAccessInfo = null;
                return;
            }
        }

        LOG.debug("Setting client access info to {}", clientAccessInfo);
        this.clientAccessInfo = clientAccessInfo;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Deprecated
    @Override
    public String getBal()
    {
        return bal;
    }

    @Deprecated
    @Override
    public String getHost()
    {
        return host;
    }

    @Deprecated
    @Override
    public Integer getPid()
    {
        return pid;
    }

    @Deprecated
    @Override
    public String getPlatformId()
    {
        return platformId;
    }

    @Deprecated
    @Override
    public String getBuildNumber()
    {
        return buildNumber;
    }

    @Nullable
    @Deprecated
    @Override
    public ServiceAdapter getServiceAdapter(@Nonnull String serviceId)
    {
        return servicesAdapters.get(serviceId);
    }

    @Nonnull
    @Deprecated
    @Override
    public Set<String> getServiceIds()
    {
        // Returns the map's live key view, so later adds and removes show up in it, and removing a
        // key from the returned set removes that adapter from the map.
        return servicesAdapters.keySet();
    }

    @Deprecated
    @Override
    public void addServiceAdapter(@Nonnull ServiceAdapter serviceAdapter)
    {
        // Keyed by the id reached through the adapter's service context, so a second adapter with
        // the same id replaces the first. A null anywhere in that chain throws
        // NullPointerException.
        servicesAdapters.put(serviceAdapter.getServiceContext().getServiceInfo().getId(), serviceAdapter);
    }

    @Deprecated
    @Override
    public void removeServiceAdapter(@Nonnull String serviceId)
    {
        servicesAdapters.remove(serviceId);
    }

    @Deprecated
    @Override
    public String getProxyBal()
    {
        return proxyBal;
    }

    @Deprecated
    @Override
    public void setProxyBal(String proxyBal)
    {
        this.proxyBal = proxyBal;
    }

    @Override
    public String toString()
    {
        String result = "BaseAccessObject{" +
                "id='" + id + '\'' +
                ", bal='" + bal + '\'';
        // proxyBal is printed only when set. With it null, the output ends with host, pid,
        // platformId and buildNumber after bal.
        if (proxyBal != null)
        {
            result += ", proxyBal='" + proxyBal + '\'';
        }
        result += ", host='" + host + '\'' +
                ", pid=" + pid +
                ", platformId='" + platformId + '\'' + ", buildNumber='" + buildNumber + '\'' + '}';
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Compares exact classes, unlike AccessInfo's instanceof check, so a subclass instance
        // never equals a BaseAccessObject.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        BaseAccessObject that = (BaseAccessObject) o;

        if (bal != null ? !bal.equals(that.bal) : that.bal != null)
        {
            return false;
        }
        if (buildNumber != null ? !buildNumber.equals(that.buildNumber) : that.buildNumber != null)
        {
            return false;
        }
        if (host != null ? !host.equals(that.host) : that.host != null)
        {
            return false;
        }
        if (id != null ? !id.equals(that.id) : that.id != null)
        {
            return false;
        }
        if (pid != null ? !pid.equals(that.pid) : that.pid != null)
        {
            return false;
        }
        if (platformId != null ? !platformId.equals(that.platformId) : that.platformId != null)
        {
            return false;
        }
        if (proxyBal != null ? !proxyBal.equals(that.proxyBal) : that.proxyBal != null)
        {
            return false;
        }

        // Role infos, startTime and adapters are not compared, so two objects with the same flat
        // fields are equal even when their roles differ.
        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same seven fields that equals compares, each null counted as 0 and folded in
        // with the multiplier 31, so equal objects get equal hashes.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (bal != null ? bal.hashCode() : 0);
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + (pid != null ? pid.hashCode() : 0);
        result = 31 * result + (platformId != null ? platformId.hashCode() : 0);
        result = 31 * result + (buildNumber != null ? buildNumber.hashCode() : 0);
        result = 31 * result + (proxyBal != null ? proxyBal.hashCode() : 0);
        return result;
    }
}
