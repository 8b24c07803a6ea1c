/*
 * Routes incoming messages to processors by their action string. The constructor builds exactly
 * one instance of each processor, all sharing the same gateway service, and getProcessor returns
 * those same instances on every call. This sharing matters for the environment exchange. A request
 * started through getAsyncEnvironmentProcessor registers its handler in that object's map. The
 * reply dispatched through getProcessor for the environment action reaches the same object and so
 * finds that handler.
 */
package com.dratetro.acs.ipc.protobuf.client.processor;

import com.dratetro.acs.ipc.api.IpcGatewayToService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This factory maps actions of messages received from the Bus to
 * dedicated processors which parse data and invoke the appropriate processing logic.
 */
public class SGToBalProcessorFactory {
    private static final Logger LOG = LoggerFactory.getLogger(SGToBalProcessorFactory.class);

    //  From Bus request
    static final String SG_TO_BAL_REQUEST = "sg_to_bal_request";
    static final String SG_TO_BAL_POST = "sg_to_bal_post";
    static final String SG_TO_BAL_CONTROL = "sg_to_bal_control";
    static final String SG_TO_BAL_RESPONSE = "sg_to_bal_response";
    static final String SG_TO_BAL_CONFIGURE = "sg_to_bal_configure";
    static final String SG_TO_BAL_ENVIRONMENT = "sg_to_bal_environment";
    static final String SG_TO_BAL_PING = "sg_to_bal_ping";
    static final String SG_TO_BAL_ACKNOWLEDGED = "sg_to_bal_acknowledged";

    /**
     * Final and created once, so each processor and any state it holds lives as long as the
     * factory.
     */
    private final SGToBalRequestProcessor sgToBalRequestProcessor;
    private final SGToBalControlProcessor sgToBalControlProcessor;
    private final SGToBalPostProcessor sgToBalPostProcessor;
    private final SGToBalResponseProcessor sgToBalResponseProcessor;
    private final SGToBalConfigureProcessor sgToBalConfigureProcessor;
    private final SGToBalEnvironmentProcessorSync sgToBalEnvironmentProcessorSync;
    private final SGToBalEnvironmentProcessorAsync sgToBalEnvironmentProcessorAsync;
    private final SGToBalPingProcessor sgToBalPingProcessor;
    private final SGToBalAcknowledgedProcessor sgToBalAcknowledgedProcessor;

    public SGToBalProcessorFactory(IpcGatewayToService ipcGatewayToService) {
        sgToBalRequestProcessor = new SGToBalRequestProcessor(ipcGatewayToService);
        sgToBalControlProcessor = new SGToBalControlProcessor(ipcGatewayToService);
        sgToBalPostProcessor = new SGToBalPostProcessor(ipcGatewayToService);
        sgToBalResponseProcessor = new SGToBalResponseProcessor(ipcGatewayToService);
        sgToBalConfigureProcessor = new SGToBalConfigureProcessor(ipcGatewayToService);
        sgToBalEnvironmentProcessorSync = new SGToBalEnvironmentProcessorSync(ipcGatewayToService);
        sgToBalEnvironmentProcessorAsync = new SGToBalEnvironmentProcessorAsync(ipcGatewayToService);
        sgToBalPingProcessor = new SGToBalPingProcessor(ipcGatewayToService);
        sgToBalAcknowledgedProcessor = new SGToBalAcknowledgedProcessor(ipcGatewayToService);
    }

    /**
     * Return the appropriate processor instance according to the message action,
     * for the complementary processing.
     *
     * @param action message conveyed action field.
     * @return SGToBalProcessor the corresponding processor instance to the action.
     */
    public SGToBalProcessor getProcessor(String action) {
        // A null action makes the String switch throw NullPointerException, so the action must not
        // be null.
        switch (action) {
            case SG_TO_BAL_REQUEST:
                return sgToBalRequestProcessor;
            case SG_TO_BAL_POST:
                return sgToBalPostProcessor;
            case SG_TO_BAL_CONTROL:
                return sgToBalControlProcessor;
            case SG_TO_BAL_RESPONSE:
                return sgToBalResponseProcessor;
            case SG_TO_BAL_CONFIGURE:
                return sgToBalConfigureProcessor;
            case SG_TO_BAL_ENVIRONMENT:
                // The environment action always maps to the asynchronous processor; the
                // synchronous one is reachable only through getSyncEnvironmentProcessor.
                return sgToBalEnvironmentProcessorAsync;
            case SG_TO_BAL_PING:
                return sgToBalPingProcessor;
            case SG_TO_BAL_ACKNOWLEDGED:
                return sgToBalAcknowledgedProcessor;
            default:
                LOG.warn("Unknown SGToBalProcessor requested for action [{}]", action);
                // Unknown actions are logged rather than thrown, so callers must check the result
                // for null.
                return null;
        }
    }

    /**
     * Returns the single synchronous instance, which getProcessor never returns.
     */
    public SGToBalEnvironmentProcessorSync getSyncEnvironmentProcessor() {
        return sgToBalEnvironmentProcessorSync;
    }

    public SGToBalEnvironmentProcessorAsync getAsyncEnvironmentProcessor() {
        return sgToBalEnvironmentProcessorAsync;
    }

}
