/*
 * Builds the identity of one running process for the bus access layer. The identity holds a random
 * id, the pid and host, a bal label made of "java" and the jar version, and platform, build and
 * environment values read through JarUtils with "unknown" as the default. The public constructor
 * fills these from the current process. The private Jackson creator rebuilds them from JSON, so a
 * received instance keeps the sender's values. A ServiceAdapter can be attached later; it is left
 * out of JSON, toString, equals and hashCode, so instances with the same seven serialized fields
 * compare equal whatever adapter they hold.
 */
package com.dratetro.acs.bus.access;

import com.dratetro.acs.bus.BusAccessProperty;
import com.dratetro.acs.bus.service.adapter.ServiceAdapter;
import com.dratetro.acs.utils.JarUtils;
import com.dratetro.acs.utils.UUIDProvider;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessInfo
{
    private static final Logger LOG = LoggerFactory.getLogger(AccessInfo.class);
    private static final String JAVA_BAL = "java";
    /**
     * Also the default value for BaseAccessObject's property lookups.
     */
    public static final String UNKNOWN_VALUE = "unknown";

    @JsonProperty
    private String id;
    @JsonProperty
    private String bal;
    @JsonProperty
    private String host;
    @JsonProperty
    private Integer pid;
    @JsonProperty
    private String platformId;
    @JsonProperty
    protected String buildNumber;
    @JsonProperty
    private String environmentId;

    /**
     * Kept only in memory, never written to JSON, so an instance built by the JSON creator starts
     * with this null until setServiceAdapter is called.
     */
    @JsonIgnore
    private ServiceAdapter serviceAdapter;

    public AccessInfo()
    {
        id = UUIDProvider.uuidAsString();
        // Element 0 must parse as an integer, or parseInt throws NumberFormatException and
        // construction fails; element 1 is taken as the host.
        String[] pidAndHost = JarUtils.getPidHostInfo();
        pid = Integer.parseInt(pidAndHost[0]);
        host = pidAndHost[1];
        bal = (JAVA_BAL + " " + JarUtils.getJarVersion()).trim();
        platformId = JarUtils
                .readProperty(BusAccessProperty.PLATFORM_IDENTIFIER, UNKNOWN_VALUE);
        buildNumber = JarUtils
                .readProperty(BusAccessProperty.SERVICE_BUILD_NUMBER, UNKNOWN_VALUE);
        environmentId = JarUtils
                .readProperty(BusAccessProperty.ENVIRONMENT_IDENTIFIER, UNKNOWN_VALUE);
    }

    /**
     * Jackson calls this on deserialization. It generates no id and reads nothing from the local
     * jar, so every field comes from the JSON and any property absent there stays null.
     */
    @JsonCreator
    private AccessInfo(
            @JsonProperty("id") String id,
            @JsonProperty("bal") String bal,
            @JsonProperty("host") String host,
            @JsonProperty("pid") Integer pid,
            @JsonProperty("platformId") String platformId,
            @JsonProperty("buildNumber") String buildNumber,
            @JsonProperty("environmentId") String environmentId)
    {
        this.id = id;
        this.bal = bal;
        this.host = host;
        this.pid = pid;
        this.platformId = platformId;
        this.buildNumber = buildNumber;
        this.environmentId = environmentId;
    }

    public String getId()
    {
        return id;
    }

    public String getBal()
    {
        return bal;
    }

    public String getHost()
    {
        return host;
    }

    public Integer getPid()
    {
        return pid;
    }

    public String getPlatformId()
    {
        return platformId;
    }

    public String getEnvironmentId()
    {
        return environmentId;
    }

    public String getBuildNumber()
    {
        return buildNumber;
    }

    public void setServiceAdapter(ServiceAdapter serviceAdapter)
    {
        // Logged before the assignment; toString leaves the adapter out, so the log shows only the
        // identity fields.
        LOG.info("Set ServiceAdapter for AccessInfo: [{}]", this);

        this.serviceAdapter = serviceAdapter;
    }

    public ServiceAdapter getServiceAdapter()
    {
        return this.serviceAdapter;
    }

    @Override
    public String toString()
    {
        return "AccessInfo{" +
                "id='" + id + '\'' +
                ", bal='" + bal + '\'' +
                ", host='" + host + '\'' +
                ", pid=" + pid +
                ", platformId='" + platformId + '\'' +
                ", buildNumber='" + buildNumber + '\'' +
                ", environmentId='" + environmentId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Uses instanceof rather than a class check, so a subclass instance with the same seven
        // fields counts as equal.
        if (!(o instanceof AccessInfo)) return false;
        AccessInfo that = (AccessInfo) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(bal, that.bal) &&
                Objects.equals(host, that.host) &&
                Objects.equals(pid, that.pid) &&
                Objects.equals(platformId, that.platformId) &&
                Objects.equals(buildNumber, that.buildNumber) &&
                Objects.equals(environmentId, that.environmentId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id, bal, host, pid, platformId, buildNumber, environmentId);
    }
}
