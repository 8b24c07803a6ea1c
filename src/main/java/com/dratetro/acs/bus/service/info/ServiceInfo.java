package com.dratetro.acs.bus.service.info;

import com.dratetro.acs.bus.service.Service;
import com.dratetro.acs.bus.service.security.AccessPolicy;
import com.dratetro.acs.bus.zone.ServiceScope;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class contains the description of the endpoint service.
 * This class is self-described and is (de)serialized using JSON store
 * mechanism.
 */
@JsonRootName(value = "info")
public class ServiceInfo extends Service {

    /** service access control policy used */
    @JsonIgnore
    private AccessPolicy externalAccessPolicy = AccessPolicy.FORBIDDEN;

    /** table of declared service operations with keys = operation names */
    @JsonProperty(value = "ops")
    @JsonDeserialize(contentAs = SimpleOperationInfo.class)
    private Map<String, OperationInfo> operations = new ConcurrentHashMap<>();
    
    /** map of service-specific error codes where the key is the code */
    @JsonProperty
    private Map<String, ErrorInfo> errorCodes = new TreeMap<>();
    
    /**
     * Like the access policy, the health check is excluded from JSON, so a deserialized instance
     * has none and keeps the default FORBIDDEN policy.
     */
    @JsonIgnore
    private OperationInfo healthCheck;

    /**
     * Constructor.
     * @param serviceType     service type
     * @param serviceRealm    deployment realm
     * @param serviceVersion  advertised version
     */
    public ServiceInfo(String serviceType, String serviceRealm, Integer serviceVersion) {
        super(serviceType, serviceRealm, serviceVersion);
    }

    /**
     * Constructor.
     * @param id service ID
     * @param serviceType service type
     * @param serviceRealm deployment realm
     * @param serviceVersion service version
     * @param compatibleVersions backwards compatible versions
     * @param description service description
     * @param scope Scope of the service.
     */
    @JsonCreator
    public ServiceInfo(@JsonProperty(value = "id", required = true) String id,
                       @JsonProperty(value = "serviceType", required = true) String serviceType,
                       @JsonProperty(value = "serviceRealm", required = true) String serviceRealm,
                       @JsonProperty(value = "serviceVersion", required = true) Integer serviceVersion,
                       @JsonProperty(value = "compatibleVersions") int[] compatibleVersions,
                       @JsonProperty(value = "description") String description,
                       @JsonProperty(value = "scope") ServiceScope scope) {
        super(id, serviceType, serviceRealm, serviceVersion, compatibleVersions, description, scope);
    }

    /**
     * Copy constructor.
     * @param serviceInfo the other instance to copy.
     */
    public ServiceInfo(ServiceInfo serviceInfo) {
        super(serviceInfo);
        externalAccessPolicy = serviceInfo.getExternalAccessPolicy();
        operations = new ConcurrentHashMap<>(serviceInfo.getOperations().size());
        for (Map.Entry<String,OperationInfo> entry : serviceInfo.getOperations().entrySet()) {
            // Each operation is copied as a SimpleOperationInfo, whatever its original class.
            // Error codes below are copied as a new map, but the ErrorInfo values are shared.
            operations.put(entry.getKey(), new SimpleOperationInfo(entry.getValue()));
        }
        errorCodes = new TreeMap<>(serviceInfo.errorCodes);
        healthCheck = serviceInfo.healthCheck;
    }

    @Nonnull
    public AccessPolicy getExternalAccessPolicy() {
        return externalAccessPolicy;
    }

    public void setExternalAccessPolicy(@Nonnull AccessPolicy externalAccessPolicy) {
        this.externalAccessPolicy = externalAccessPolicy;
    }

    @Nonnull
    public Map<String, OperationInfo> getOperations() {
        return operations;
    }

    public void setOperations(@Nullable Map<String, OperationInfo> operations) {
        // The given map is kept as is rather than copied, and operations in it with a null name
        // are renamed in place. A null map becomes an empty one.
        this.operations = operations != null ? operations : new ConcurrentHashMap<>();
        fixOperationNames();
    }

    public Map<String, ErrorInfo> getErrorCodes() {
        return errorCodes;
    }

    public void setErrorCodes(Map<String, ErrorInfo> errorCodes) {
        this.errorCodes = errorCodes;
    }

    public void setHealthCheckOperation(OperationInfo healthCheck) {
        this.healthCheck = healthCheck;
    }

    public OperationInfo getHealthCheck() {
        return healthCheck;
    }

    /**
     * Sets the names for operations based on the operation map key in case the
     * operation name is null.
     */
    private void fixOperationNames() {
        for (Map.Entry<String, OperationInfo> entry : operations.entrySet()) {
            OperationInfo value = entry.getValue();
            // An existing name is kept even when it differs from its map key. For example,
            // {"list": op with null name} gives that op the name "list".
            if (value.getName() == null) {
                value.setName(entry.getKey());
            }
        }
    }
}
