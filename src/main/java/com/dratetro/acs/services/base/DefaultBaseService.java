package com.dratetro.acs.services.base;

import com.dratetro.acs.bus.access.AccessObject;
import com.dratetro.acs.bus.annotations.Subscribe;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MutableMessage;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.events.ServiceRegisteringEvent;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.bus.service.status.ServiceStatus;
import com.dratetro.acs.utils.InternalErrorFactory;

import java.util.Date;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the common base service.
 */
public final class DefaultBaseService implements BaseService {

    /** Logger for the class. */
    private static final Logger LOG = LoggerFactory.getLogger(DefaultBaseService.class);

    /** The Object used to manage the service access from inside the container. */
    private final AccessObject accessObject;

    /** Service context of the service. */
    private ServiceContext serviceCtx;

    /**
     * Null until onRegistering runs.
     */
    private ServiceHttpTemplatesProcessor serviceHttpTemplateProcessor;

    /**
     * Constructor.
     *
     * @param accessObject the object used to manage the service access from inside the container.
     */
    public DefaultBaseService(AccessObject accessObject) {
        this.accessObject = accessObject;
    }

    @Nonnull
    @Override
    public Message serviceInfo(Message in) {
        // Requires onRegistering to have run first, otherwise serviceCtx is null and this throws
        // NullPointerException.
        ServiceInfo serviceInfo = serviceCtx.getServiceInfo();
        MutableMessage out = new MutableMessage(serviceInfo.getServiceType(), serviceInfo.getServiceRealm(),
                serviceInfo.getServiceVersion(), in.getOperation());
        // Stores the ServiceInfo object itself, not a converted copy.
        out.results().put("info", serviceCtx.getServiceInfo());
        return out;
    }

    @Nonnull
    @Override
    public Message serviceStatus() {
        ServiceInfo serviceInfo = serviceCtx.getServiceInfo();
        // The operation name is fixed, because this operation takes no request message to copy it
        // from.
        MutableMessage out = new MutableMessage(serviceInfo.getServiceType(), serviceInfo.getServiceRealm(),
                serviceInfo.getServiceVersion(), "serviceStatus");
        out.results().put("timestamp", new Date());
        out.results().put("status", getServiceStatus());
        return out;
    }

    @Nonnull
    @Override
    public Message restRequest(Message message,
            String path,
            String method,
            Map<String, Object> queryParams,
            Map<String, Object> body) {

        // Upper-casing lets "post" match "POST". A null method throws NullPointerException.
        Message responseMessage = serviceHttpTemplateProcessor.getOperationMessage(method.toUpperCase(), path, queryParams, body);

        // check operation name - if it is restRequest it means that the rest api has not been found in the template
        if("restRequest".equals(responseMessage.getOperation())) {
            // The processor's message is still returned, with a resourceNotFound error keyed by
            // the request path.
            responseMessage.errors()
                .add(InternalErrorFactory.resourceNotFound(path, String.format("Matching method for http request [%s] not found", path)));
        }

        return responseMessage;
    }

    @Nonnull
    private ServiceStatus getServiceStatus() {

        return serviceCtx.getServiceStatus();
    }

    /**
     * Hooks to the onServiceRegistering{@link ServiceRegisteringEvent} to access the serviceContext.
     *
     * @param event event calling the hook.
     */
    @Subscribe
    public void onRegistering(@Nonnull ServiceRegisteringEvent event) {
        // Each registering event replaces both the context and the template processor, so the
        // processor always matches the latest service info.
        this.serviceCtx = event.getServiceContext();
        this.serviceHttpTemplateProcessor = new ServiceHttpTemplatesProcessor(serviceCtx.getServiceInfo());
    }
}
