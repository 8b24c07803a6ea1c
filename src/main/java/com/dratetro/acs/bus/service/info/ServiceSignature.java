package com.dratetro.acs.bus.service.info;

/**
 * Holds information that is unique for a service.
 */
public class ServiceSignature {
    /**
     * Type, realm and version together identify a service. All fields are final, so a signature
     * never changes after construction.
     */
    public final String type;
    public final String realm;
    public final int version;

    public ServiceSignature(String type, String realm, int version) {
        this.type = type;
        this.realm = realm;
        this.version = version;
    }
}
