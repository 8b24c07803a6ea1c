package com.dratetro.acs.bus.service.info;

/**
 * HTTP request method of an operation exposed by a {@link com.dratetro.acs.bus.annotations.RestRequest}.
 */
public enum RequestMethod {
    GET, POST, PUT, DELETE;

    /**
     * @return the upper-case verb, for example "GET"
     */
    public String getValue() {
        return name();
    }
}
