package com.dratetro.acs.bus.service.adapter;

import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.OperationContext;
import com.dratetro.acs.bus.Responder;
import com.dratetro.acs.bus.access.AccessInfo;
import com.dratetro.acs.bus.access.AccessObject;
import com.dratetro.acs.bus.access.BaseAccessObject;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.error.BusError;
import com.dratetro.acs.bus.impl.HealthCheckReporterImpl;
import com.dratetro.acs.bus.impl.client.RegistryClient;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageContext;
import com.dratetro.acs.bus.message.MutableMessage;
import com.dratetro.acs.bus.message.data.BooleanData;
import com.dratetro.acs.bus.message.data.Data;
import com.dratetro.acs.bus.message.data.DataFormatException;
import com.dratetro.acs.bus.message.data.DataSet;
import com.dratetro.acs.bus.message.data.DateData;
import com.dratetro.acs.bus.message.data.JsonData;
import com.dratetro.acs.bus.message.data.JsonHelper;
import com.dratetro.acs.bus.message.data.LinkedHashMapDataSet;
import com.dratetro.acs.bus.message.data.NumberData;
import com.dratetro.acs.bus.message.data.ObjectData;
import com.dratetro.acs.bus.message.data.SimpleTypeData;
import com.dratetro.acs.bus.message.data.TextData;
import com.dratetro.acs.bus.registry.RegistriesHolder;
import com.dratetro.acs.bus.registry.Registry;
import com.dratetro.acs.bus.service.Service;
import com.dratetro.acs.bus.service.ServiceException;
import com.dratetro.acs.bus.service.info.OperationInfo;
import com.dratetro.acs.bus.service.info.RestRequestInfo;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.utils.InternalErrorFactory;
import com.dratetro.acs.utils.UUIDProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageProcessingHelper {
    private static final String PROXY_BAL = "proxyBal";

    private static final Logger LOG = LoggerFactory.getLogger(MessageProcessingHelper.class);


    /**
     * Matched by exact operation name; only these operations get route entries.
     */
    private static final List<String> ROUTE_INJECTABLE_OPERATIONS = Arrays.asList("serviceHealth", "getServiceInstanceHealth");
    private static final List<String> ROUTE_INJECTABLE_SUBJECTS_PREFIX = Collections.singletonList("health.");
    private static final String TRANSACTION_ORIGIN_GATEWAY = "gateway";
    private static final String TRANSACTION_ORIGIN_CLIENT = "client";

    /*
     * Utility class - not to be instantiated
     */
    private MessageProcessingHelper() {
    }

    /**
     * Dispatches a request to the annotated method and turns every failure into an error response
     * sent through the handler. On success nothing is sent here: sync operations answer inside
     * invokeOperation, and async operations answer through the responder they received.
     */
    public static void execute(@Nonnull ServiceInfo info, @Nonnull Message message, @Nonnull ServiceResponseHandler handler, @Nonnull BusAccess busAccess) {
        Message response = null;
        String operation = message.getOperation();

        // Looked up by map key, while doesServiceProvidesOperation compares OperationInfo names.
        OperationInfo opInfo = info.getOperations().get(message.getOperation());
        if (opInfo != null) {
            try {
                invokeOperation(busAccess, info, message, opInfo, handler);
            } catch (BusAccessException e) {
                BusError error = InternalErrorFactory
                    .internalServiceError(e.getMessage());
                response = createErrorMessageResponse(info, message, error);
                LOG.error(e.getMessage(), e);
            } catch (IllegalAccessException e) {
                String m = String.format("Not permitted to execute operation %s", opInfo.getName());
                BusError error = InternalErrorFactory
                    .notPermittedToExecuteOperation(opInfo.getName());
                response = createErrorMessageResponse(info, message, error);
                LOG.error(m, e);

                /* If the method called throws a ServiceException (or subclass of it),
                 * it must contain a list of BusError's as they should be sent in
                 * the response message
                 */
            } catch (InvocationTargetException e) {
                List<BusError> errors;
                String m;
                // A ServiceException's own errors go into the response unchanged. Any other target
                // exception becomes a single internal service error.
                if (e.getTargetException() instanceof ServiceException) {
                    ServiceException serviceException = (ServiceException) e.getTargetException();
                    errors = serviceException.getBusAccessErrors();
                    m = serviceException.getMessage();
                } else {
                    m = e.getTargetException().getMessage();
                    errors = Collections.singletonList(
                        InternalErrorFactory.internalServiceError(
                            m));
                }

                // Some exceptions carry no message, such as a bare NullPointerException. The log
                // text then reads, for example, "java.lang.NullPointerException thrown from
                // operation 'getFoo'". The errors built above are left as they are.
                if (m == null) {
                    String targetException = e.getTargetException() != null ? e.getTargetException().toString() : "InvocationTargetException";
                    m = String.format("%s thrown from operation '%s'", targetException, operation);
                }
                response = createErrorMessageResponse(info, message, errors);
                LOG.error(m, e);
            } catch (Exception e) {
                String m = e.getMessage();
                BusError error = InternalErrorFactory
                    .internalServiceError(m);
                response = createErrorMessageResponse(info, message, error);
                LOG.error(m, e);
            }
        } else {
            String m = String.format("Missing implementation for operation %s", operation);
            BusError error = InternalErrorFactory
                .operationIsNotImplemented(operation, m);
            response = createErrorMessageResponse(info, message, error);
            LOG.error(m);
        }

        // Stays null on success, because the responder has already answered.
        if (response != null) {
            handler.handleResponse(response);
        }
    }


    /**
     * Mutates and returns the same response. Service fields come from serviceInfo and the
     * operation comes from the request.
     */
    private static Message populateReplyData(Message response, Message request, ServiceInfo serviceInfo) {
        // Populate service fields
        response.setServiceType(serviceInfo.getServiceType());
        response.setServiceRealm(serviceInfo.getServiceRealm());
        response.setServiceVersion(serviceInfo.getServiceVersion());
        // Populate operation
        response.setOperation(request.getOperation());

        return response;
    }


    /**
     * Builds the argument array by position. Message parameters get the request, and Responder or
     * OperationContext parameters get the responder for async operations only. Every other
     * parameter is looked up by name in the message parameters. A required parameter that is
     * absent raises BusAccessException.
     */
    private static void invokeOperation(@Nonnull BusAccess busAccess, @Nonnull ServiceInfo info,
                                        @Nonnull Message message,
                                        @Nonnull OperationInfo opInfo,
                                        @Nonnull ServiceResponseHandler handler) throws BusAccessException, InvocationTargetException, IllegalAccessException {
        Method m = opInfo.getMethod();
        Object invocant = opInfo.getInvocant();

        if (invocant == null) {
            throw new IllegalStateException("Invocant for operation " + opInfo.getName() + " is null");
        }

        Object[] params = new Object[m.getParameterTypes().length];
        // Created on every call. Sync operations use it to send the return value, and async
        // operations receive it as an argument.
        OperationContextImpl<Object> responder = new OperationContextImpl<>(busAccess, opInfo, message, info, handler);

        /* Health check - read custom method @serviceHealth operation */
        boolean customHealthCheck = opInfo.getName().equals("serviceHealth") && info.getHealthCheck() != null;
        if (customHealthCheck) {
            // When the service registers its own health check, that method replaces the
            // serviceHealth one. Only the first argument is filled, with a HealthCheckReporter;
            // any further parameters are passed as null.
            m = info.getHealthCheck().getMethod();
            invocant = info.getHealthCheck().getInvocant();
            params = new Object[m.getParameterTypes().length];
            params[0] = new HealthCheckReporterImpl<>(info.getId(), message, responder);
        } else {
            for (int i = 0; i < m.getParameterTypes().length; i++) {
                Class paramType = m.getParameterTypes()[i];
                ParameterizedType type = null;
                // The generic type is kept so JSON data can be bound to, for example, List<Foo>
                // with its element class.
                if (m.getGenericParameterTypes()[i] instanceof ParameterizedType) {
                    type = (ParameterizedType) m.getGenericParameterTypes()[i];

                }
                if (paramType == Message.class) {
                    params[i] = message;
                } else if ((opInfo.isAsync() && (paramType == Responder.class || paramType == OperationContext.class))) {
                    params[i] = responder;
                } else {
                    // Parameter names are indexed by method parameter position, including
                    // positions filled with the message or the responder. The list must be as long
                    // as the parameter list.
                    String paramName = opInfo.getParameterNames().get(i);
                    if (paramName == null || paramName.isEmpty()) {
                        throw new BusAccessException("Parameters are missing annotations");
                    }
                    final Data<?> data = message.parameters().get(paramName);
                    if (data != null) {
                        /* TODO check if exit method signature is looking for Data or needs to be converted to object */
                        params[i] = convertDataToObject(data, paramType, type);



                    } else if (opInfo.getOptionalParams().contains(paramName)) {
                        // Reflection cannot pass null to a primitive, so the type's default
                        // value (0, false, '\0') is used instead.
                        if (paramType.isPrimitive()) {
                            params[i] = Array.get(Array.newInstance(paramType, 1), 0);
                        } else {
                            params[i] = null;
                        }
                    } else {
                        throw new BusAccessException("Message is missing parameter: " + paramName);
                    }
                }
            }
        }

        // An exception thrown by the operation arrives wrapped in InvocationTargetException and is
        // unpacked in execute.
        Object result = m.invoke(invocant, params);

        // If this is a sync operation, then we're responsible of sending
        // the response with whatever the method returned.
        // For an async operation the responsibility of sending the response
        // relies with the user that has been passed with a responder object,
        // and a custom health check answers through its reporter.
        if (!opInfo.isAsync() && !customHealthCheck) {
            // Synchronous invocation, we assume that the return value of the
            // method is the payload of the response message
            responder.respond(result);
        }
    }

    /**
     * Convert any object to a valid Data object
     *
     * @param r
     * @param <T>
     * @return
     * @throws BusAccessException
     */
    @Nonnull
    public static <T> Data<T> convertObjectToData(Object r) throws BusAccessException {
        // Data values are returned unchanged. Null becomes JSON null so that a result slot still
        // holds a value, and convertDataToObject maps it back to null. Anything that is not a
        // text, number, boolean or date value is wrapped as ObjectData.
        if (r instanceof Data) {
            return (Data) r;
        }
        Data o;
        if (r == null) {
            o = new JsonData(NullNode.getInstance());
        } else if (r instanceof String) {
            o = new TextData((String) r);
        } else if (r instanceof Number) {
            o = new NumberData((Number) r);
        } else if (r instanceof Boolean) {
            o = new BooleanData((Boolean) r);
        } else if (r instanceof Date) {
            o = new DateData((Date) r);
        } else {
            o = new ObjectData(r);
        }
        return o;
    }

    /**
     * Convert a Data object to an object that can be used as a method parameter
     *
     * @param data
     * @param objClass
     * @return
     * @throws BusAccessException
     */
    public static <T> Object convertDataToObject(@Nonnull Data<T> data, @Nonnull Class<?> objClass) throws BusAccessException {
        return convertDataToObject(data, objClass, null);
    }



    /**
     * Convert a Data object to an object that can be used as a method parameter
     * Parametrized type argument is taken into account.
     *
     * @param data
     * @param objClass any data class that has been found as parameter in the method definition
     * @return returns a nested object matching objClaas that contains data contained in Data
     * @throws BusAccessException
     */
    public static <T> Object convertDataToObject(@Nonnull Data<T> data, @Nonnull Class<?> objClass,
                                                 ParameterizedType parameterizedType) throws BusAccessException {
        // A JSON null converts to null whatever the target type is.
        if (data instanceof JsonData && ((JsonData) data).get() instanceof NullNode) {
            return null;
        }
        Object object;
        // Each check asks whether the parameter type can hold the value type, so order matters. A
        // parameter declared as Object or CharSequence takes the String branch and receives the
        // text form. A parameter declared as Number takes the Integer branch and receives asInt().
        if (objClass.isAssignableFrom(String.class)) {
            object = data.asText();
        } else if (objClass.isAssignableFrom(Boolean.class) || objClass.isAssignableFrom(boolean.class)) {
            object = data.asBoolean();
        } else if (objClass.isAssignableFrom(Integer.class) || objClass.isAssignableFrom(int.class)) {
            object = data.asInt();
        } else if (objClass.isAssignableFrom(Long.class) || objClass.isAssignableFrom(long.class)) {
            object = data.asLong();
        } else if (objClass.isAssignableFrom(Float.class) || objClass.isAssignableFrom(float.class)) {
            object = data.asFloat();
        } else if (objClass.isAssignableFrom(Double.class) || objClass.isAssignableFrom(double.class)) {
            object = data.asDouble();
        } else if (objClass.isAssignableFrom(Date.class)) {
            object = data.asDate();
        } else if (objClass.isAssignableFrom(ServiceInfo.class)) {
            if (data.get() instanceof ServiceInfo) {
                object = data.get();
            } else if (objClass.isAssignableFrom(Service.class) && data.get() instanceof Service) {
                object = data.get();
            } else {
                throw new BusAccessException("Cannot convert " + data.get().getClass().getSimpleName() + " to " + objClass);
            }
            /* TODO - cater to Data<ArrayList<T>> objects issue on one side LinkedHashMap vs ServiceInfo (asObject?) -> maybe other combination will be hit */
        } else {
            try {
                // An ObjectData value is passed through when it already fits the parameter type;
                // otherwise it is re-bound with asObject.
                if (data instanceof ObjectData) {
                    object = data.get();
                    if (!objClass.isAssignableFrom(object.getClass())) {
                        object = data.asObject(objClass);
                    }
                } else if (data instanceof JsonData) {
                    if (parameterizedType == null) {
                        object = data.asObject(objClass);
                    } else {
                        // Each type argument must be a plain class, as in Map<String, Foo>. A
                        // nested generic or a wildcard is not a Class, and the cast throws.
                        Class<?>[] classes = new Class[parameterizedType.getActualTypeArguments().length];
                        for (int i = 0; i < parameterizedType.getActualTypeArguments().length; i++) {
                            classes[i] = (Class<?>) parameterizedType.getActualTypeArguments()[i];
                        }
                        object = data.asObject(objClass, classes);
                    }
                } else if (objClass.isEnum()) {
                    object = convertObjectToEnum(data, objClass);
                } else {
                    throw new BusAccessException("Data type " + objClass + " not supported for annotated parameters");
                }
            } catch (DataFormatException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                throw new BusAccessException("Data type " + objClass + " not supported for annotated parameters", e);
            }

        }
        return object;
    }

    private static <T> Enum convertObjectToEnum(Data<T> data, Class<?> objClass) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // getMethod looks up public methods only and throws NoSuchMethodException when fromString
        // is absent; the caller wraps that.
        Method fromString = objClass.getMethod("fromString", String.class);
        if (fromString != null) {
            return (Enum) fromString.invoke(null, data.asText());
        }
        return null;
    }


    public static Message createErrorMessageResponse(@Nonnull ServiceInfo info,
                                                     @Nullable Message request,
                                                     @Nonnull BusError error) {
        return createErrorMessageResponse(info, request, Collections.singletonList(error));
    }


    /**
     * The operation is null when request is null.
     */
    public static Message createErrorMessageResponse(@Nonnull ServiceInfo info,
                                                     @Nullable Message request,
                                                     @Nonnull List<BusError> errors) {
        String operation = request == null ? null : request.getOperation();
        MutableMessage response = new MutableMessage(info, operation);
        response.errors().addAll(errors);

        return response;
    }


    public static Message createErrorMessageResponse(@Nonnull Message request,
                                                     @Nonnull BusError error) {
        return createErrorMessageResponse(request, Collections.singleton(error));
    }


    /**
     * The service identity is taken from the request rather than from a ServiceInfo.
     */
    public static Message createErrorMessageResponse(@Nonnull Message request,
                                                     @Nonnull Set<BusError> errors) {
        String operation = request == null ? null : request.getOperation();
        MutableMessage response = new MutableMessage(request.getServiceType(), request.getServiceRealm(), request.getServiceVersion(), operation);
        response.errors().addAll(errors);

        return response;
    }

    public static boolean doesServiceProvidesOperation(@Nonnull ServiceInfo serviceInfo, String operation) {
        for (Map.Entry<String, OperationInfo> entry : serviceInfo.getOperations().entrySet()) {
            if (entry.getValue().getName().equals(operation)) {
                return true;
            }
        }
        return false;
    }


    /**
     * If response message has REST request info for that operation then
     * results in response message will be enclosed with the body/data already,
     * fetched by gateway from the upstream target.
     *
     * @param response    to be returned to the REST client in JSON format
     * @param serviceInfo service info that contains REST request info for the message's operation
     * @return message with the REST request response body/data extracted or original message if an issue occurred
     */
    public static Message extractRestRequestResult(Message response, ServiceInfo serviceInfo) {
        // With no REST info or resultParam "*", all results are nested as body.data; otherwise
        // only the named result is. For example, results {a:1,b:2} become {body:{data:{a:1,b:2}}}
        // with "*" and {body:{data:1}} with "a". A named result that is missing leaves the results
        // empty.
        String operation = response.getOperation();

        // REST request has and always will have a single result or will result in error
        if (response.results().size() == 0) {
            return response;
        }

        for (Map.Entry<String, OperationInfo> entry : serviceInfo.getOperations().entrySet()) {
            if (!entry.getValue().getName().equals(operation)) {
                continue;
            }

            LinkedHashMapDataSet body = new LinkedHashMapDataSet();
            Data resultParamData;
            DataSet results = response.results();
            RestRequestInfo restRequestInfo = entry.getValue().getRestRequestInfo();
            if (restRequestInfo == null || "*".equals(restRequestInfo.getResultParam())) {
                body.put("body", Collections.singletonMap("data", results.asObject(Map.class)));
            } else {
                resultParamData = response.results().get(restRequestInfo.getResultParam());
                if (resultParamData != null) {
                    body.put("body", Collections.singletonMap("data", resultParamData.get()));
                }
            }
            // Need to remove everything from the results to avoid duplicate fields
            // that would also be wrapped into body->data->
            response.results().clear();
            response.results().putAll(body);

            return response;
        }

        // For an unknown operation, the results are dropped rather than forwarded raw.
        LOG.warn("Message operation {} wasn't found in the serviceInfo definition", response.getOperation());
        response.results().clear();
        return response;
    }

    /**
     * AccessObject's BAL attribute might be right before forwared to the client
     * as light upgrade needs to be provided when gateway BAL is higher than the client one
     * and client hasn't indicated it can handle such case (proxy_bal request parameter indicates
     * which BAL it could support up to).
     *
     * @param ctx
     * @param accessObject
     */
    public static void addSenderAccessToContext(MessageContext ctx, AccessObject accessObject) {
        if (accessObject == null) {
            return;
        }
        // Without proxyBal, the access object is stored unchanged.
        if (ctx.senderData().get(PROXY_BAL) == null) {
            ctx.senderData().put(DataSet.KEY_ACCESS, accessObject);
            return;
        }

        // Removed so proxyBal is not forwarded further in sender data. The stored access object is
        // a new BaseAccessObject carrying this value, built from the same id, BAL, host, pid,
        // platform and build.
        String proxyBalVersion = ctx.senderData().remove(PROXY_BAL).asText();

        AccessObject accessObjectWithProxyBalSetting = new BaseAccessObject(accessObject.getId(),
            accessObject.getBal(), /* must be client access object */
            accessObject.getHost(), accessObject.getPid(), accessObject.getPlatformId(),
            accessObject.getBuildNumber(), proxyBalVersion,
            null, null, null);
        ctx.senderData().put(DataSet.KEY_ACCESS, accessObjectWithProxyBalSetting);
    }

    /**
     * Service health check operation - serviceHealth.
     * In response from the connector there is the field instanceId
     * which must be eliminated from results in response.
     * Additionally connector field is added to response.
     */
    public static void updateServiceHealthOperation(Message request, Message response, AccessObject accessObject) {
        if (!request.getOperation().equals("serviceHealth")) {
            return;
        }

        // The connector's results must carry instanceId. It is removed before the snapshot so that
        // it stays out of the "service" section, which then becomes the only result besides the
        // connector.
        String instanceId = response.results().remove("instanceId").asText();
        JsonData service = response.results().asJson();
        response.results().clear();
        response.results().put(DataSet.KEY_SERVICE, service);

        DataSet data = response.results();
        updateConnectorRecord(response, accessObject, instanceId, data);
    }

    /**
     * Service health check operation - serviceHealth forwarded as a channel message.
     * In response from the connector there are fields: instanceId, requestId, callerInstanceId
     * which are first eliminated from results in response
     * and then added so the whole service section of of DataSetResult is:
     * "service":{...},"instanceId", "requestId", "callerInstanceId",
     * Additionally connector field is added to response.
     * <p>
     * The route property is passed on to keep track of services
     * the health check request has passed from caller to given service.
     */
    public static void updateServiceHealthChannelMessage(Message response, ChannelMessage channelMessage, AccessObject accessObject) {
        if (!response.getOperation().equals("serviceHealth")) {
            return;
        }

        // All three ids must be present. They are removed before the snapshot, the response
        // results end empty, and everything moves into the channel message data. The route copied
        // into sender data may be null.
        String instanceId = response.results().remove("instanceId").asText();
        String requestId = response.results().remove("requestId").asText();
        String callerInstanceId = response.results().remove("callerInstanceId").asText();
        JsonData service = response.results().asJson();
        response.results().clear();
        channelMessage.data().put(DataSet.KEY_SERVICE, service);
        channelMessage.data().put("instanceId", instanceId);
        channelMessage.data().put("requestId", requestId);
        channelMessage.data().put("callerInstanceId", callerInstanceId);
        channelMessage.context().senderData().put("route", response.context().senderData().get("route"));  // for now it's ok to have route just as data forwarded as JSON object

        DataSet data = channelMessage.data();
        updateConnectorRecord(response, accessObject, instanceId, data);
    }

    /**
     * The connector entry is added only when the access object has service access info. Uptime is
     * in whole seconds since startTime; a start 90500 ms ago gives 90.
     */
    private static void updateConnectorRecord(Message response, AccessObject accessObject, String instanceId, DataSet data) {
        if (accessObject != null && accessObject.getServiceAccessInfo() != null) {
            ObjectNode on = new ObjectNode(JsonNodeFactory.instance);
            on.put("id", instanceId);
            on.put("serviceType", response.getServiceType());
            on.put("uptime", (new Date().getTime() - accessObject.getStartTime().getTime()) / 1000);
            on.put("host", accessObject.getServiceAccessInfo().getHost());
            on.put("apiVersion", accessObject.getServiceAccessInfo().getBal());
            on.put("platformId", accessObject.getServiceAccessInfo().getPlatformId());
            data.put("connector", on);
        }
    }

    /**
     * For health check purposes it might be useful to record gateway's address through which
     * the health check message has reached upstream service.
     *
     * @param op
     * @param serviceType
     * @param incomingContext
     * @param context
     * @param accessObject
     */
    public static void addGatewayRoutingToHealthOperation(String op, String serviceType, MessageContext incomingContext, MessageContext context, AccessObject accessObject) {
        // Uses the gateway access info, so accessObject must not be null.
        if (!ROUTE_INJECTABLE_OPERATIONS.contains(op)) {
            return;
        }
        AccessInfo accessInfo = accessObject.getGatewayAccessInfo();

        // With no access info this is an empty node, and addObjectToArray then only forwards an
        // existing route.
        ObjectNode on = getRouteObject(accessInfo, serviceType);

        addObjectToArray(incomingContext, context, on);
    }

    /**
     * Moves a route array found in the data of incomingContext into the sender data of resultContext.
     *
     * @param incomingContext
     * @param resultContext
     */
    private static void extractRouteFromContextRoot(MessageContext incomingContext, MessageContext resultContext) {
        // The route is taken from context data, not sender data, and removed there so it is not
        // carried twice.
        Data route = incomingContext.data().remove("route");

        if (route != null && route instanceof JsonData) {
            JsonNode jsonNode = ((JsonData) route).get();
            if (jsonNode instanceof ArrayNode) {
                ArrayNode arrayNode = (ArrayNode) jsonNode;
                addArrayToArray(resultContext, arrayNode);
            }
        }
    }

    /**
     * Empty input is ignored. With no existing route, the given array node itself is stored. An
     * existing route that is not an ArrayNode is left untouched.
     */
    private static void addArrayToArray(MessageContext incomingContext, ArrayNode arrayNode) {
        ArrayNode an;
        Data route = incomingContext.senderData().get("route");

        if (arrayNode == null || arrayNode.size() == 0) {
            return;
        }

        if (route == null) {
            incomingContext.senderData().put("route", arrayNode);
            return;
        } else {
            Object node;
            if (route instanceof ObjectData) {
                ObjectData objectData = (ObjectData) route;
                node = objectData.get();
            } else if (route instanceof JsonData) {
                JsonData jsonData = (JsonData) route;
                node = jsonData.get();
            } else {
                return;
            }

            if (!(node instanceof ArrayNode)) {
                return;
            } else {
                an = (ArrayNode) node;
            }
        }

        // Appends in place, so the Data already held in sender data sees the new entries without
        // another put.
        an.addAll(arrayNode);
    }

    /**
     * Returns null when there is no transaction. Otherwise the transaction must map to an object
     * with an "id", which generated transactions always have.
     */
    public static String getTransactionId(MessageContext context) {
        Data<?> transaction = context.senderData().get("transaction");
        if (transaction == null) {
            return null;
        }
        Map map = transaction.asObject(Map.class);
        return map.get("id").toString();
    }

    /**
     * For health check purposes it might be useful to record synchronous service's address through
     * which another service has been reached by health check (or re-routed health check).
     * <p>
     * Only needed if target service is about to send its own health check messages to other services.
     *
     * @param op
     * @param serviceType
     * @param incomingContext
     * @param context
     * @param accessObject
     */
    public static void addServiceRoutingToHealthOperation(String op, String serviceType, MessageContext incomingContext, MessageContext context, AccessObject accessObject) {
        if (!ROUTE_INJECTABLE_OPERATIONS.contains(op)) {
            return;
        }
        // Runs before the new entry is added. A route carried in the outgoing context's data is
        // first merged into incomingContext's sender route, so the appended entry lands after the
        // earlier hops.
        extractRouteFromContextRoot(context, incomingContext);
        AccessInfo accessInfo = accessObject.getServiceAccessInfo() != null ? accessObject.getServiceAccessInfo() : accessObject.getClientAccessInfo();

        ObjectNode on = getRouteObject(accessInfo, serviceType);

        addObjectToArray(incomingContext, context, on);
    }

    /**
     * For health check purposes it might be useful to record synchronous service's address through
     * which another service has been reached by health check (or re-routed health check).
     *
     * @param subject
     * @param serviceType
     * @param incomingContext
     * @param outgoingContext
     * @param accessObject
     */
    public static void addServiceRoutingToHealthChannelMessage(String subject, String serviceType, MessageContext incomingContext, MessageContext outgoingContext, AccessObject accessObject) {
        // Any matching prefix enables route injection; for example, subject "health.x" gets an
        // entry.
        boolean skip = true;
        for (String prefix : ROUTE_INJECTABLE_SUBJECTS_PREFIX) {
            if (subject.startsWith(prefix)) {
                skip = false;
            }
        }
        if (skip) {
            return;
        }
        AccessInfo accessInfo = accessObject.getServiceAccessInfo() != null ? accessObject.getServiceAccessInfo() : accessObject.getClientAccessInfo();

        ObjectNode on = getRouteObject(accessInfo, serviceType);

        addObjectToArray(incomingContext, outgoingContext, on);
    }


    /**
     * Moves the route from sender data into the results so it reaches the caller in the payload,
     * and not in both places.
     */
    public static void updateIfHealthCheck(Message response) {
        if (!ROUTE_INJECTABLE_OPERATIONS.contains(response.getOperation())) {
            return;
        }
        Data route = response.context().senderData().remove("route");
        if (route == null) {
            return;
        }
        response.results().put("route", route);
    }

    /**
     * The timestamp is in milliseconds since the epoch. An empty node is treated as nothing to
     * add.
     */
    private static ObjectNode getRouteObject(AccessInfo accessInfo, String serviceType) {
        ObjectNode on = new ObjectNode(JsonNodeFactory.instance);
        if (accessInfo == null) {
            return on;
        }

        on.put("host", accessInfo.getHost());
        on.put("serviceType", serviceType);
        on.put("timestamp", new Date().getTime());
        on.put("apiVersion", accessInfo.getBal());
        on.put("platformId", accessInfo.getPlatformId());
        return on;
    }

    /**
     * Alters exising route object in incomingContext sender data by adding the object node to the array
     * or creates a brand new array and puts it into the context.
     *
     * @param incomingContext contains a route which can be of type ObjectData or JsonData
     * @param context         into which final route array will be stored
     * @param on              Node to be appended into the route array
     */
    private static void addObjectToArray(MessageContext incomingContext, MessageContext context, ObjectNode on) {
        // The route is read from incomingContext but written to context. An existing ArrayNode is
        // appended to in place, so incomingContext's route gains the entry as well. A route that
        // is not an ObjectData or JsonData holding an array leaves context without any route.
        ArrayNode an;

        Data route = incomingContext.senderData().get("route");

        if (on == null || on.size() == 0) {
            if (route != null) {
                context.senderData().put("route", route);
            }
            return;
        }

        if (route == null) {
            an = new ArrayNode(JsonNodeFactory.instance);
            context.senderData().put("route", an);
            an.add(on);
        } else {
            Object node;
            if (route instanceof ObjectData) {
                ObjectData objectData = (ObjectData) route;
                node = objectData.get();
            } else if (route instanceof JsonData) {
                JsonData jsonData = (JsonData) route;
                node = jsonData.get();
            } else {
                return;
            }

            if (!(node instanceof ArrayNode)) {
                return;
            } else {
                an = (ArrayNode) node;
            }

            an.add(on);
            context.senderData().put("route", an);
        }
    }

    /**
     * Adds a zone to given context for zone routing if needed.
     * The function is useful during message processing for requests coming from outside of the given zone
     * for which case the client read message must be enriched with zone details so they can be used later on
     * for enriching NATS messages.
     *
     * @param context
     * @param registryClient
     */
    public static void addZoneToClient(MessageContext context, RegistryClient registryClient) {
        // A failed registry fetch is logged and the context is left unchanged. A local zone adds
        // nothing; any other zone is stored as {"id": ...}.
        RegistriesHolder registriesHolder = null;

        try {
            registriesHolder = registryClient.getRegistry(false);
        } catch (BusAccessException e) {
            LOG.warn("Failed add zone information to context", e);
        }

        if (registriesHolder == null) {
            return;
        }
        Registry registry = registriesHolder.getLocalRegistry();
        String id = registry.getZone().getId();

        if (Zone.isLocalZone(id)) {
            return;
        }

        ObjectNode node = new ObjectNode(JsonNodeFactory.instance);
        node.put("id", id);
        JsonData data = new JsonData(node);

        context.senderData().put("zone", data);
    }

    public static void addComponentToContext(MessageContext context, JsonData component) {
        if (component != null) {
            context.senderData().put("component", component);
        }
    }

    /**
     * Create a JSON data object that describes the given service (type, realm and version)
     * nested under a "service" field.
     *
     * @param serviceInfo
     * @return
     */
    public static JsonData createComponentServiceContextData(ServiceInfo serviceInfo) {
        // Produces {"service":{"serviceType":...,"serviceRealm":...,"serviceVersion":...}}.
        ObjectNode serviceNd = new ObjectNode(JsonNodeFactory.instance);
        serviceNd.put("serviceType", serviceInfo.getServiceType());
        serviceNd.put("serviceRealm", serviceInfo.getServiceRealm());
        serviceNd.put("serviceVersion", serviceInfo.getServiceVersion());

        ObjectNode componentNd = new ObjectNode(JsonNodeFactory.instance);
        componentNd.set("service", serviceNd);

        return new JsonData(componentNd);
    }

    /**
     * @param context context received from proper client message which must always contain transactionId
     *                (gateway itself does it)
     * @return true if transactionId was actually added
     */
    public static boolean addGatewayTransactionIdIfNotProvided(MessageContext context) {
        return addTransactionIdIfNotProvided(context, TRANSACTION_ORIGIN_GATEWAY);
    }

    /**
     * @param targetContext targetContext from client message which we should now copy data transactionId
     *                      (gateway can generate its own in case not present)
     * @return true if transactionId was actually added
     */
    public static boolean addClientTransactionIdIfNotProvided(MessageContext targetContext) {
        return addTransactionIdIfNotProvided(targetContext, TRANSACTION_ORIGIN_CLIENT);
    }

    /**
     * An existing transaction is kept whatever its origin. Returns true only when a new one with a
     * fresh UUID is created.
     */
    private static boolean addTransactionIdIfNotProvided(MessageContext context, String transactionOrigin) {
        Data data = context.senderData().get("transaction");

        if (data == null) {
            ObjectNode transactionNode = new ObjectNode(JsonNodeFactory.instance);
            transactionNode.put("id", UUIDProvider.uuidAsString());
            transactionNode.put("origin", transactionOrigin);
            context.senderData().put("transaction", new JsonData(transactionNode));

            return true;
        }
        return false;
    }

    public static void copySourceTransactionToTargetContext(MessageContext sourceContext, MessageContext targetContext) {
        Data data = sourceContext.senderData().get("transaction");
        if (data != null) {
            targetContext.senderData().put("transaction", data);
        } else {
            // Without a source transaction, the target gets a new one whose origin is always
            // "gateway".
            addGatewayTransactionIdIfNotProvided(targetContext);
        }
    }

    /**
     * Adds the bus access and the request message on top of the responder. Bus access is wrapped
     * per call for the request.
     */
    private static class OperationContextImpl<T> extends MessageResponder<T> implements OperationContext<T> {
        private final ServiceResponseHandler handler;
        private final OperationInfo operationInfo;
        private final Message request;
        private final ServiceInfo serviceInfo;
        private final BusAccess busAccess;

        OperationContextImpl(BusAccess busAccess, OperationInfo operationInfo, Message request, ServiceInfo serviceInfo,
                             ServiceResponseHandler handler) {
            super(operationInfo, request, serviceInfo, handler);
            this.handler = handler;
            this.operationInfo = operationInfo;
            this.serviceInfo = serviceInfo;
            this.request = request;
            this.busAccess = busAccess;
        }

        public BusAccess getBusAccess() {
            return ContextualizedBusAccess.getBusAccess(busAccess, request);
        }

        public Message getMessage() {
            return request;
        }
    }


    @Deprecated
    private static class MessageResponder<T> implements Responder<T> {
        private final ServiceResponseHandler handler;
        private final OperationInfo operationInfo;
        private final Message request;
        private final ServiceInfo serviceInfo;

        MessageResponder(OperationInfo operationInfo, Message request, ServiceInfo serviceInfo,
                         ServiceResponseHandler handler) {
            this.handler = handler;
            this.operationInfo = operationInfo;
            this.serviceInfo = serviceInfo;
            this.request = request;
        }

        @Override
        public void respond(T result) {
            respond(result, null);
        }

        public void respond(T result, MessageContext context) {
            // Message results are forwarded without service fields, operation or transaction being
            // filled in. Only converted results go through processResponse, the transaction copy
            // and populateReplyData.
            if (result instanceof Message) {
                if (context != null) {
                    ((Message) result).context().data().putAll(context.data());
                }
                handler.handleResponse((Message) result);
            } else {
                try {
                    Message response = processResponse(result);
                    if (context != null) {
                        response.context().data().putAll(context.data());
                    }
                    copySourceTransactionToTargetContext(request.context(), response.context());
                    handler.handleResponse(updateResponse(response));
                } catch (BusAccessException e) {
                    LOG.debug(e.getMessage(), e);
                    error(InternalErrorFactory.internalServiceError("Failed to process response"));
                }
            }
        }

        public void ack() {
            handler.ack();
        }

        public void error(BusError busError) {
            handler.handleResponse(createErrorMessageResponse(request, busError));
        }

        public void error(Set<BusError> busErrors) {
            handler.handleResponse(createErrorMessageResponse(request, busErrors));
        }

        private Message updateResponse(Message response) {
            return populateReplyData(response, request, serviceInfo);
        }


        /**
         * Adds the result provided as ARG to the reply answer
         *
         * @param result
         * @return
         * @throws BusAccessException
         */
        private Message processResponse(T result) throws BusAccessException {
            Method m = operationInfo.getMethod();

            // Check if we have a return type annotation, if not, we expect
            // the method to return:
            // 1. void and to use the responder object to return the response
            // 2. the result message
            // 3. the result (the method returns just the value and we wrap it in a message)
            // If result type annotation is provided for an async operation, then using the responder
            // to return a different value is not allowed
            boolean returnVoid = (m.getReturnType().equals(void.class) && !operationInfo.isAsync()) ||
                (operationInfo.isAsync() && operationInfo.getResultType().equals(Void.class));

            String resultName = operationInfo.getResultName();
            Message responseMsg;
            // A void operation answers with empty results, or with {resultName: null} when a
            // result name is declared.
            if (returnVoid) {
                responseMsg = new MutableMessage(serviceInfo, operationInfo.getName());
                if (resultName != null) {
                    Data nullData = new JsonData(NullNode.getInstance());
                    responseMsg.results().put(resultName, nullData);
                }
            } else {
                /* A value is returned synchronously directly by the invoked method
                 * in order to populate the response
                 */
                if (result instanceof Message) {
                    // The response is already prepared to update with request data
                    responseMsg = (Message) result;
                } else {
                    /* The code expects the response payload is within whatever object is returned
                     * by the method. Notice that in case the return type is annotated (that means that
                     * we have a response payload field and a @Result annotation) we need to handle it in
                     * a different way
                     */
                    boolean wrapIntoResultName = (resultName != null && !resultName.isEmpty());

                    responseMsg = new MutableMessage(serviceInfo, operationInfo.getName());
                    Data<Object> data = convertObjectToData(result);

                    if (wrapIntoResultName) {
                        responseMsg.results().put(resultName, data);
                    } else if (data instanceof SimpleTypeData) {
                        responseMsg.results().put("data", data);
                    } else if (data instanceof DataSet) {
                        responseMsg.results().putAll((DataSet) data);
                    } else if (data instanceof ObjectData) {
                        responseMsg.results().putAll(JsonHelper.jsonNodeAsLinkedHashMapDataSet(((ObjectData) data).asJson()));
                    } else {
                        // TODO we don't support returning arrays or any other complex data without a surrounding object
                        responseMsg.results().putAll(JsonHelper.jsonNodeAsLinkedHashMapDataSet(new ObjectData(data).asJson()));
                    }
                }
            }

            return responseMsg;
        }
    }


}
