/*
 * Constant signatures for the core bus services, each paired with its type, realm and version
 * split out as separate constants. Every signature here uses the global realm and version 3. The
 * class cannot be instantiated.
 */
package com.dratetro.acs.bus.constants;

import com.dratetro.acs.bus.service.info.ServiceSignature;

public final class CoreServices {
    /**
     * Shared realm for every signature below.
     */
    private static final String REALM_GLOBAL = "global";

    /**
     * Each split constant copies a field of the signature declared just above it. The constants
     * must follow that declaration, because the compiler rejects reading a static field by simple
     * name before it is declared. They are computed once, at class initialisation.
     */
    public static final ServiceSignature SERVICE_MANAGER = new ServiceSignature("avid.acs.service.manager", REALM_GLOBAL, 3);
    public static final String SERVICE_MANAGER_SERVICE = SERVICE_MANAGER.type;
    public static final String SERVICE_MANAGER_SERVICE_REALM = SERVICE_MANAGER.realm;
    public static final int SERVICE_MANAGER_SERVICE_VERSION = SERVICE_MANAGER.version;

    public static final ServiceSignature REGISTRY = new ServiceSignature("avid.acs.registry", REALM_GLOBAL, 3);
    public static final String REGISTRY_SERVICE = REGISTRY.type;
    public static final String REGISTRY_SERVICE_REALM = REGISTRY.realm;
    public static final int REGISTRY_SERVICE_VERSION = REGISTRY.version;

    public static final ServiceSignature FEDERATION = new ServiceSignature("avid.acs.federation", REALM_GLOBAL, 3);
    public static final String FEDERATION_SERVICE = FEDERATION.type;
    public static final String FEDERATION_SERVICE_REALM = FEDERATION.realm;
    public static final int FEDERATION_SERVICE_VERSION = FEDERATION.version;

    public static final ServiceSignature INFRASTRUCTURE = new ServiceSignature("avid.acs.infrastructure", REALM_GLOBAL, 3);
    public static final String INFRASTRUCTURE_SERVICE = INFRASTRUCTURE.type;
    public static final String INFRASTRUCTURE_SERVICE_REALM = INFRASTRUCTURE.realm;
    public static final int INFRASTRUCTURE_SERVICE_VERSION = INFRASTRUCTURE.version;

    public static final ServiceSignature ATTRIBUTES = new ServiceSignature("avid.acs.attributes", REALM_GLOBAL, 3);
    public static final String ATTRIBUTES_SERVICE = ATTRIBUTES.type;
    public static final String ATTRIBUTES_SERVICE_REALM = ATTRIBUTES.realm;
    public static final int ATTRIBUTES_SERVICE_VERSION = ATTRIBUTES.version;

    public static final ServiceSignature PLATFORM = new ServiceSignature("avid.acs.platform", REALM_GLOBAL, 3);
    public static final String PLATFORM_SERVICE = PLATFORM.type;
    public static final String PLATFORM_SERVICE_REALM = PLATFORM.realm;
    public static final int PLATFORM_SERVICE_VERSION = PLATFORM.version;

    public static final ServiceSignature GATEWAY = new ServiceSignature("avid.acs.gateway", REALM_GLOBAL, 3);
    public static final String GATEWAY_SERVICE = GATEWAY.type;
    public static final String GATEWAY_SERVICE_REALM = GATEWAY.realm;
    public static final int GATEWAY_SERVICE_VERSION = GATEWAY.version;

    /**
     * Private constructor, so no instances can be created outside the class.
     */
    private CoreServices() {}
}
