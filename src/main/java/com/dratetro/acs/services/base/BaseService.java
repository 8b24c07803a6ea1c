package com.dratetro.acs.services.base;

import com.dratetro.acs.bus.annotations.AccessRights;
import com.dratetro.acs.bus.annotations.BusService;
import com.dratetro.acs.bus.annotations.Example;
import com.dratetro.acs.bus.annotations.Examples;
import com.dratetro.acs.bus.annotations.Operation;
import com.dratetro.acs.bus.annotations.Optional;
import com.dratetro.acs.bus.annotations.Param;
import com.dratetro.acs.bus.annotations.ParamEx;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.service.security.AccessPolicy;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The base service containing the required ACS functions.
 */
@BusService(type = "base", realm = "global", version = 0, desc = "A base service containing only the required ACS functions.")
public interface BaseService {

    /**
     * Returns the information about this service.
     *
     * @param message request
     * @return service information
     */
    @Operation(name = "serviceInfo", desc = "Returns the current settings and status of the service")
    @AccessRights(external = AccessPolicy.AUTHENTICATED)
    @Example(name = "serviceInfo", file = "examples/serviceinfo.json")
    @Nonnull
    Message serviceInfo(Message message);

    /**
     * Returns the current service status.
     *
     * @return the status of the service.
     */
    @Operation(name = "serviceStatus", desc = "Returns the status of the service")
    @AccessRights(external = AccessPolicy.AUTHENTICATED)
    @Example(name = "serviceStatus", file = "examples/serviceStatus.json")
    @Nonnull
    Message serviceStatus();

    /**
     * Operation to forward ACS bus request to the ACS service in form of REST request.
     *
     * @param message original message, containing the call data.
     * @param path path component of REST request to be processed.
     * @param method method component of REST request to be processed.
     * @param queryParams a map containing the query parameters of the REST request to be processed.
     * @param body a sub-set containing the body of the REST request to be processed.
     * @return the message containing bus request created from REST request.
     */
    @Operation(name = "restRequest", desc = "Forward REST request to actual service operation and return operation result back")
    @AccessRights(external = AccessPolicy.AUTHENTICATED)
    @Examples({
            // Each example name points to its JSON file. GET and POST are both covered, because
            // the default implementation upper-cases the method before matching.
            @Example(name = "restRequestGet", file = "examples/restRequestGet.json"),
            @Example(name = "restRequestPost", file = "examples/restRequestPost.json") })
    @Nonnull
    Message restRequest(Message message,
            @Param("path") @ParamEx("calculator/add") String path,
            @Param("method") @ParamEx("POST") String method,
            @Param("queryParams") @ParamEx("{ \"par1\": \"val1\", \"par2\": \"val2\" }") @Optional Map<String, Object> queryParams,
            @Param("body") @Optional Map<String, Object> body);
}
