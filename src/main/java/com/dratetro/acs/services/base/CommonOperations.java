package com.dratetro.acs.services.base;

import com.dratetro.acs.bus.annotations.AccessRights;
import com.dratetro.acs.bus.annotations.BusService;
import com.dratetro.acs.bus.annotations.Example;
import com.dratetro.acs.bus.annotations.Examples;
import com.dratetro.acs.bus.annotations.Operation;
import com.dratetro.acs.bus.annotations.RestRequest;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MutableMessage;
import com.dratetro.acs.bus.message.data.DataSet;
import com.dratetro.acs.bus.message.data.LinkedHashMapDataSet;
import com.dratetro.acs.bus.service.health.HealthStatus;
import com.dratetro.acs.bus.service.info.RequestMethod;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.bus.service.security.AccessPolicy;

import java.util.Date;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common operation for all services.
 */
@BusService(type = "common", realm = "global", version = 0, desc = "Common proxy operations.")
public class CommonOperations {

    /** Logger for the class. */
    private static final Logger LOG = LoggerFactory.getLogger(CommonOperations.class);

    public static final String OPERATION_NAME_SERVICE_HEALTH = "serviceHealth";

    /**
     * Built once in the constructor, and the same set is attached to every echo response.
     */
    private final DataSet service = new LinkedHashMapDataSet();

    /**
     * Constructor.
     *
     * @param serviceInfo the service descriptor.
     */
    public CommonOperations(ServiceInfo serviceInfo) {
        // Reads the descriptor eagerly, so it must be non-null at construction.
        service.put("id", serviceInfo.getId());
        service.put("serviceType", serviceInfo.getServiceType());
        service.put("serviceRealm", serviceInfo.getServiceRealm());
        service.put("serviceVersion", serviceInfo.getServiceVersion());
        // A null description is stored as an empty string, so the field is never null.
        service.put("description", (serviceInfo.getDescription() != null) ? serviceInfo.getDescription() : "");
        service.put("scope", serviceInfo.getScope());
    }

    /**
     * Common service ping operation.
     *
     * @param in pinging message, eventually with some delay and additional data inside.
     * @return pong message.
     */
    @Nonnull
    @Operation(name = "echo", desc = "Ping a service.")
    @AccessRights(external = AccessPolicy.AUTHENTICATED)
    @Examples({
            @Example(name = "delay", file = "examples/echo_delay.json"),
            @Example(name = "data", file = "examples/echo_data.json"),
            @Example(name = "both", file = "examples/echo_both.json") })
    public Message echo(Message in) {
        // The delay is passed to Thread.sleep, so it is in milliseconds. For example, 500 blocks
        // the calling thread for about half a second.
        if (in.parameters().containsKey("delay")) {
            try {
                // Any failure, including a value that is not Data or an interrupted sleep, is
                // logged at debug and the echo continues without the delay. An interrupt is kept
                // on the thread.
                Thread.sleep(in.parameters().get("delay").asLong());
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOG.debug(e.getMessage(), e);
            }
        }
        // The reply reuses the request's service type, realm, version and operation.
        MutableMessage out = new MutableMessage(in.getServiceType(), in.getServiceRealm(), in.getServiceVersion(),
                in.getOperation());
        out.results().put("timestamp", new Date());
        out.results().put(DataSet.KEY_SERVICE, service);
        // Optional payload, echoed back unchanged only when the caller sent it.
        if (in.parameters().containsKey("data")) {
            out.results().put("data", in.parameters().get("data"));
        }
        return out;
    }

    /**
     * Common service health operation.
     *
     * @param in request message
     * @return response message containing the health status
     */
    @Nonnull
    @Operation(name = OPERATION_NAME_SERVICE_HEALTH, desc = "Check service health.")
    @RestRequest(path = "core/health", method = RequestMethod.GET)
    @Example(name = "service health", file = "examples/service_health.json")
    public Message serviceHealth(Message in) {
        // The service id is only the fallback instanceId. An instanceId parameter in the request
        // takes precedence.
        return ServiceHealthHelper.createServiceResponseMessage(in, HealthStatus.OK, HealthVerifier.DEFAULT,
                service.get("id").asText());
    }

}
