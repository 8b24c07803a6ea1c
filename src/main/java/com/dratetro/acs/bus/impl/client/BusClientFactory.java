package com.dratetro.acs.bus.impl.client;

import com.dratetro.acs.bus.BusAccessClient;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.BusClient;
import com.dratetro.acs.bus.BusClientRuntimeException;
import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.ClientResponder;
import com.dratetro.acs.bus.FutureQueryAsyncCallback;
import com.dratetro.acs.bus.QueryAsyncCallback;
import com.dratetro.acs.bus.ResponseContext;
import com.dratetro.acs.bus.annotations.AnnotationUtils;
import com.dratetro.acs.bus.annotations.BusService;
import com.dratetro.acs.bus.annotations.Operation;
import com.dratetro.acs.bus.annotations.Optional;
import com.dratetro.acs.bus.annotations.Result;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageHelper;
import com.dratetro.acs.bus.message.MessageOptions;
import com.dratetro.acs.bus.message.MutableMessage;
import com.dratetro.acs.bus.message.data.Data;
import com.dratetro.acs.bus.message.data.JsonData;
import com.dratetro.acs.bus.message.serializer.JsonSerializer;
import com.dratetro.acs.bus.service.adapter.MessageProcessingHelper;
import com.dratetro.acs.ipc.api.IpcMessageOptions;
import com.dratetro.acs.utils.InternalErrorFactory;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a factory for creating proxy implementations of inferfaces that provide a
 * convenient way of accessing the bus from code.
 */
public final class BusClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger(BusClientFactory.class);


    // Used to disable operation context lookups for the same call on the proxy with no annotations
    private static final OpContext NULL = new OpContext();

    /** Cannot instantiate */
    private BusClientFactory() {
        super();
    }

    /**
     * Creates a proxy object that implements a single service interface and the
     * {@link BusClient} interface. The provided {@link BusAccessClient} is used
     * to perform the proxy method calls. Each method defined in the proxy is
     * translated into a bus request specified by the use of the annotations
     * {@link BusService}, {@link Operation}, {@link Result} and others. Method
     * calls on the {@link BusClient} interface itself are used to configure the
     * client behaviour.
     *
     * @param clientInterface The interface to implement.
     * @param busAccess The instance that will handle the back-end communication of the bus requests.
     * @param <T> the type of the service interface with which the proxy will be cast.
     * @return the proxy implementation of the specified interface.
     *
     * @throws NullPointerException if clientInterface is null.
     * @throws IllegalArgumentException if the specified class is not an interface.
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public static <T> T createProxy(@Nonnull Class<T> clientInterface, @Nonnull BusAccessClient busAccess) {
        // Proxy needs both the client interface and BusClient to be visible from one loader, and
        // the two may come from different loaders. Each call builds a new loader, so proxy classes
        // are not shared between calls.
        ClassLoader loader = new MergedClassLoader(clientInterface.getClassLoader(),
                    BusClientFactory.class.getClassLoader());
        // Every proxy gets its own BusClientImpl, with its own operation cache and per-thread
        // config.
        BusClientImpl busClient = new BusClientImpl(busAccess);
        return (T) Proxy.newProxyInstance(loader, new Class<?>[] {clientInterface, BusClient.class},
                busClient.getInvocationHandler());
    }

    /**
     * Casts the specified proxy to a {@link BusClient} instance that can be
     * used for the altering of the client call settings. Note that any calls made
     * to proxy methods before proxy is cast to {@link BusClient} may cause
     * unforseen problems.
     *
     * @param proxy The proxy to cast. Must have been created by {@link BusClientFactory#createProxy(Class, BusAccessClient)}.
     * @return The specified proxy as a {@link BusClient} instance.
     *
     * @throws IllegalArgumentException if proxy is null or was not created by {@link BusClientFactory#createProxy(Class, BusAccessClient)}.
     */
    public static <T> BusClient asClient(T proxy) {
        // A null proxy fails instanceof too and throws as documented. Any object that implements
        // BusClient is accepted.
        if(!(proxy instanceof BusClient)) {
            throw new IllegalArgumentException("The specified proxy was not created by the "
                    + "BusClientFactory - " + proxy);
        }
        return (BusClient) proxy;
    }

    private static final class BusClientImpl {

        private static final IpcMessageOptions DEFAULT_OPTIONS = new IpcMessageOptions();

        // Cached information about the interface methods
        private final Map<Method, OpContext> ops = new WeakHashMap<>();

        private final BusAccessClient busAccess;

        // Configuration for the next client call (clients normally won't wish to set this
        // but just in case a client wishes to configure the next call rather than the interface)
        private final ThreadLocal<Config> configs = new ThreadLocal<Config>() {
            protected Config initialValue() {
                return new Config();
            };
        };

        /** Implementation of the BusClient interface */
        private final BusClient client = new BusClient() {

            @Override
            public void setServiceRealm(@Nonnull String serviceRealm) {
                // This affects only the next proxy call made on the current thread.
                configs.get().realm = serviceRealm;
            }

            @Override
            public void setServiceVersion(int serviceVersion) {
                configs.get().version = serviceVersion;
            }

            @Override
            public void setTimeout(long timeout, @Nonnull TimeUnit timeUnit) {
                // Durations under one millisecond become 0, which counts as "no timeout". For
                // example, 500 microseconds gives 0.
                configs.get().timeout = timeUnit.toMillis(timeout);
            }
        };

        public BusClientImpl(@Nonnull BusAccessClient busAccess) {
            this.busAccess = busAccess;
        }

        /**
         * Creates an InvocationHandler that can handle calls made to methods of
         * the proxy implementation.
         *
         * @return the new InvocationHandler.
         */
        private InvocationHandler getInvocationHandler() {
            return new BusClientInvocationHandler();
        }

        private class BusClientInvocationHandler implements InvocationHandler {

            @Override
            public Object invoke(Object proxy, final Method method, Object[] args) throws BusAccessException {

                // Client interface call. Should be invoked its methods directly
                // (instead of creating a query call)
                Class<?> declaringClass = method.getDeclaringClass();
                if(declaringClass == BusClient.class || declaringClass == Object.class) {
                    // equals compares the proxies themselves, so proxy.equals(proxy) is true.
                    if(method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    try {
                        // Other Object methods also land here, so hashCode and toString run on the
                        // inner BusClient instance.
                        return method.invoke(client, args);
                    } catch(IllegalAccessException | InvocationTargetException e) {
                        throw new BusClientRuntimeException(
                                "Failed to invoke a BusClient method - " + method, e);
                    }
                }

                final Config config = configs.get();
                // Clearing the thread's config right after reading it makes the BusClient settings
                // apply to exactly one proxy call. The next call on this thread gets a fresh
                // Config from initialValue. Without the remove, an override would stick to every
                // later call made on the thread.
                configs.remove();

                int responderInd = -1;
                int contextInd = -1;
                // args is null for methods without parameters
                for(int i = 0; args != null && i < args.length; i++) {
                    if(args[i] instanceof ClientResponder) {
                        responderInd = i;
                    }
                    if(args[i] instanceof ResponseContext) {
                        contextInd = i;
                    }
                }
                // A call is asynchronous when any argument is a ClientResponder or a
                // ResponseContext. If an argument is both, or both kinds are passed, the
                // ResponseContext is used. With several of one kind, the last index wins.
                boolean async = responderInd != -1 || contextInd != -1;

                // Find out what we are required to do
                final OpContext ctx = getOperationContext(method);
                if(ctx == null) {
                    throw new BusClientRuntimeException("The invoked method is not a bus operation: " + method);
                }

                // Prepare the request
                final MutableMessage request = new MutableMessage(ctx.type,
                        config.realm == null ? ctx.realm : config.realm,
                        config.version < 0 ? ctx.version : config.version,
                        ctx.op);

                // Parameter problems throw BusClientRuntimeException here, before anything is sent
                // on the bus.
                addParams(ctx, request, args);

                // Perform the query
                try {
                    if (async) {
                        // The matching parameter must be declared with a type argument, as in
                        // ResponseContext<Foo>, which gives the result type Foo. A raw parameter
                        // type fails the ParameterizedType cast with ClassCastException.
                        if (contextInd > -1) {
                            //Determine the return type of the method, which must be a parameterized type
                            JavaType resultType = TypeFactory.defaultInstance().constructType(((ParameterizedType)
                                    method.getGenericParameterTypes()[contextInd]).getActualTypeArguments()[0]);
                            ResponseContext<Object> responder = (ResponseContext)args[contextInd];

                            invokeAsyncMethod(ctx, config, request, responder, resultType);
                            // The proxy returns null for every async call, so async methods need a
                            // void or reference return type. Null returned for a primitive return
                            // type makes the proxy throw NullPointerException.
                            return null;
                        } else {
                            //Determine the return type of the method, which must be a parameterized type
                            JavaType resultType = TypeFactory.defaultInstance().constructType(((ParameterizedType)
                                    method.getGenericParameterTypes()[responderInd]).getActualTypeArguments()[0]);
                            ClientResponder<Object> responder = (ClientResponder<Object>) args[responderInd];

                            invokeAsyncMethod(ctx, config, request, responder, resultType);
                            return null;
                        }
                    } else {
                        return invokeSyncMethod(method, config, ctx, request);
                    }
                } catch(BusAccessException e) {
                    // A checked exception that the interface method does not declare cannot pass
                    // through the proxy unchanged. So it is rethrown only when a declared
                    // exception type is the same as, or a supertype of, the actual class.
                    // Otherwise it is wrapped in the unchecked BusClientRuntimeException.
                    if (doesMethodThrowThisError(method, e)) {
                        throw e;
                    } else {
                        throw new BusClientRuntimeException(e);
                    }
                }
            }

            /**
             * Checks whether the given method declares the error class in its signature
             */
            private boolean doesMethodThrowThisError(Method method, BusAccessException e) {
                boolean methodThrowsIt = false;
                for(Class<?> exCls : method.getExceptionTypes()) {
                    if(exCls.isAssignableFrom(e.getClass())) {
                        methodThrowsIt = true;
                    }
                }
                return methodThrowsIt;
            }

            /**
             * Makes an async query against the IPC and invokes the ClientResponder
             * methods
             */
            private void invokeAsyncMethod(final OpContext ctx, final Config config, final MutableMessage request,
                                           final ClientResponder<Object> responder, final JavaType resultType) throws BusAccessException {

                QueryAsyncCallback callback = new QueryAsyncCallback() {

                    @Override
                    public void onTimeout() {
                        // When no timeout was set, the responder is told 10000 ms. A set timeout
                        // is reported as its own value in milliseconds.
                        responder.handleTimeout(config.timeout == 0 ? MessageOptions.DEFAULT_TIMEOUT : config.timeout, request);
                    }

                    @Override
                    public void onSuccess(Message result) {
                        Object value = null;
                        // When the reply carries any errors, only handleErrors is called and the
                        // results are not mapped.
                        if(result.errors().size() > 0) {
                            responder.handleErrors(result.errors(), result);
                        } else {
                            String resultName = ctx.result;

                            // Only the superclass chain is checked, so Message or a class
                            // extending it receives the whole reply message.
                            if (typeInheritsFrom(resultType.getRawClass(), Message.class)) {
                                value = result;
                            } else {
                                // Simple types with no @Result name are read from the result named
                                // "data". For example, ClientResponder<Integer> converts
                                // results["data"].
                                if (resultName == null && resultIsWrapperOfSimpleType(resultType.getRawClass())) {
                                    resultName = "data";
                                }
                                if (resultName != null) {
                                    Data<?> data = result.results().get(resultName);
                                    // A missing named result is passed on as a null value together
                                    // with the message, not as an error.
                                    if (data != null) {
                                        value = data.asObject(resultType);
                                    }
                                } else {
                                    // Without a result name, the whole results map is converted to
                                    // the result type.
                                    value = result.results().asObject(resultType);
                                }
                            }
                            responder.handleResponse(value, result);
                        }
                    }

                    @Override
                    public void onError(CallbackError error) {
                        // A transport failure becomes a single internal service error, with no
                        // message passed to the responder.
                        responder.handleErrors(Collections.singleton(
                                InternalErrorFactory.internalServiceError(error.getMessage())), null);

                    }
                };

                // Only a positive timeout is passed to the bus. Zero or negative sends null
                // options and leaves the timeout to busAccess.
                if (config.timeout > 0) {
                    busAccess.query(request, new MessageOptions(config.timeout), callback);
                } else {
                    busAccess.query(request, null, callback);
                }

            }

            /**
             * Makes an async query against the IPC and invokes the ResponseContext
             * methods
             */
            private void invokeAsyncMethod(final OpContext ctx, final Config config, final MutableMessage request,
                                           final ResponseContext<Object> responseContext, final JavaType resultType) throws BusAccessException {

                // This mirrors the ClientResponder overload above step for step. Keep the two in
                // line.
                QueryAsyncCallback callback = new QueryAsyncCallback() {

                    @Override
                    public void onTimeout() {
                        responseContext.handleTimeout(config.timeout == 0 ? MessageOptions.DEFAULT_TIMEOUT : config.timeout, request);
                    }

                    @Override
                    public void onSuccess(Message result) {
                        Object value = null;
                        if(result.errors().size() > 0) {
                            responseContext.handleErrors(result.errors(), result);
                        } else {
                            String resultName = ctx.result;

                            if (typeInheritsFrom(resultType.getRawClass(), Message.class)) {
                                value = result;
                            } else {
                                if (resultName == null && resultIsWrapperOfSimpleType(resultType.getRawClass())) {
                                    resultName = "data";
                                }
                                if (resultName != null) {
                                    Data<?> data = result.results().get(resultName);
                                    if (data != null) {
                                        value = data.asObject(resultType);
                                    }
                                } else {
                                    value = result.results().asObject(resultType);
                                }
                            }
                            responseContext.handleResponse(value, result);
                        }
                    }

                    @Override
                    public void onError(CallbackError error) {
                        responseContext.handleErrors(Collections.singleton(
                                InternalErrorFactory.internalServiceError(error.getMessage())), null);

                    }
                };

                if (config.timeout > 0) {
                    busAccess.query(request, new MessageOptions(config.timeout), callback);
                } else {
                    busAccess.query(request, null, callback);
                }

            }

            /**
             * Number subclasses such as Integer, Long and BigDecimal match through the superclass
             * walk. Primitive classes such as int.class never match.
             */
            private boolean resultIsWrapperOfSimpleType(final Class<?> resultType) {
                return resultType.equals(String.class) ||
                        typeInheritsFrom(resultType, Number.class) ||
                        resultType.equals(Boolean.class) ||
                        resultType.equals(Date.class);
            }

            /**
             * Implemented interfaces are not examined, only the class itself and its superclasses.
             * The walk stops when getSuperclass returns null.
             */
            private boolean typeInheritsFrom(Class<?> aClass, Class<?> parent) {
                if (aClass.equals(parent)) {
                    return true;
                } else {
                    Class<?> superclass = aClass.getSuperclass();
                    return superclass != null && typeInheritsFrom(superclass, parent);
                }
            }

            /**
             * Makes a query to the IPC bus, waits for the response and converts it as necessary.
             */
            private Object invokeSyncMethod(Method method, Config config, OpContext ctx,
                    MutableMessage request) throws BusAccessException {
                FutureQueryAsyncCallback callback = new FutureQueryAsyncCallback();
                if (config.timeout > 0) {
                    busAccess.query(request, new MessageOptions(config.timeout), callback);
                } else {
                    busAccess.query(request, null, callback);
                }
                // if no timeout is configured then use the default one
                Message msg = MessageHelper.getMessageFromFutureResult(callback, config.timeout > 0 ? config.timeout : DEFAULT_OPTIONS.getTimeout());
                return getResult(method, ctx, msg);
            }

            /**
             * Adds the parameters specified by the call to the bus message being built.
             *
             * @param ctx the OpContext instance describing the operation context.
             * @param request The message being constructed.
             * @param args The arguments passed to the proxy method.
             */
            private void addParams(@Nonnull OpContext ctx, @Nonnull MutableMessage request,
                    @Nullable Object[] args) {
                if(args == null) {
                    return;
                }

                for (int i = 0; i < args.length; i++) {
                    // A null slot means the argument is not a bus parameter, for example the
                    // responder argument, so it is skipped.
                    ParamContext paramContext = ctx.paramContexts[i];
                    if(paramContext == null) {
                        continue;
                    }

                    Object arg = args[i];
                    // A null argument fails unless the parameter is @Optional. An optional null is
                    // simply left out of the request parameters rather than sent as null.
                    if(arg == null) {
                        if(!paramContext.optional) {
                            throw new BusClientRuntimeException("Null argument not allowed for " + paramContext.name);
                        }
                    } else {
                        try {
                            Data<?> data = MessageProcessingHelper.convertObjectToData(arg);
                            request.parameters().put(paramContext.name, data);
                        } catch(BusAccessException e) {
                            throw new BusClientRuntimeException("Failed to map parameter " + paramContext.name, e);
                        }
                    }
                }
            }

            /**
             * Gets the return value from the response based on the method's return type and the
             * annotations. If the method specifies a result name and that result is present, it is
             * used. Otherwise the "resultSet" of the original message is tried, and then the return
             * type is matched against all returned results entries. If there are no results, then
             * null is returned.
             *
             * @param method The invoked interface method.
             * @param ctx The operation context for the invoked method.
             * @param response The received bus message.
             * @return the return value.
             */
            private Object getResult(@Nonnull Method method, @Nonnull OpContext ctx,
                    @Nonnull Message response) {
                // Unlike the async path, this compares the raw return type for exact equality with
                // Message, so a subclass return type is mapped instead.
                Class<?> returnType = method.getReturnType();

                // If the caller wants the whole message we have no further work to do
                if(returnType.equals(Message.class)) {
                    return response;
                }

                Map<String, Data> results = response.results();
                // Handle void return type
                if(results.isEmpty()) {
                    return null;
                }

                // Do we know (by annotation) which result to take?
                String resultName = ctx.result;
                // If the named result is absent, the lookup falls through to the "resultSet" and
                // first-match steps below.
                if(resultName != null) {
                    Data<?> data = results.get(resultName);
                    if(data != null) {
                        try {
                            return mapReturnType(data, returnType);
                        } catch (IOException e) {
                            throw new BusClientRuntimeException("Could not map return field " + resultName + " to type "
                                    + returnType + " for " + method, e);
                        }
                    }
                }

                // Attempt to extract the actual result from the underlying Data
                try {
                    // Any failure here, including a non-JSON original message or a missing
                    // "resultSet", is only logged at debug level and the next strategy is tried.
                    Data<?> data = extractResults(response);
                    if(data != null) {
                        return mapReturnType(data, returnType);
                    }
                }
                catch (Exception e) {
                    LOG.debug(e.getMessage(), e);
                }

                // Otherwise use the first result that maps to the return type. If
                // no such result can be found we give up on this and don't return a value.
                for (Data<?> data : results.values()) {
                    try {
                        return mapReturnType(data, returnType);
                    } catch (Exception e) {
                        LOG.debug(e.getMessage(), e);
                    }
                }

                return null;
            }

            /**
             * Extracts the "resultSet" attribute from the original response message.
             *
             * @param message the message to extract results from.
             * @return the "resultSet" portion of the original message, or null of the original message is null.
             * @throws BusAccessException if there is no "resultSet" attribute.
             * @throws UnsupportedOperationException if it is used on an unsupported message format.
             */
            @Nullable
            private Data extractResults(Message message) throws BusAccessException {
                Data originalMessage = message.getOriginalMessage();
                if(originalMessage == null) {
                    return null;
                }

                // Only JSON originals are supported. The "resultSet" field of the original JSON
                // body becomes the result data.
                if (originalMessage instanceof JsonData) {
                    JsonNode jsonMessage = ((JsonData) originalMessage).get();
                    JsonNode resultsNode = jsonMessage.get(JsonSerializer.KEY_RESULT_SET);
                    if (resultsNode == null) {
                        throw new BusAccessException("No results node present - " + message);
                    }

                    return new JsonData(resultsNode);
                }

                throw new UnsupportedOperationException("Cannot extract results of " + message);
            }

            /**
             * Gets the OpContext instance for the specified interface method. The context is looked up from the
             * cache if possible, or built on the fly if the context has not been cached before. This method
             * maintains a cache of which operation methods are incorrect, in order to avoid time-consuming
             * repeated annotation searches.
             *
             * @param method the interface method to inspect.
             * @return the OpContext object describing the method, or null if the method is not correctly
             *   annotated.
             */
            @Nullable
            private OpContext getOperationContext(Method method) {
                OpContext ctx;
                // WeakHashMap is not thread-safe and one proxy may be called from many threads, so
                // every read and write of the cache holds this lock. Weak keys let cached Method
                // entries go away once the Method is no longer referenced.
                synchronized(ops) {
                    ctx = ops.get(method);
                    if(ctx == null) {
                        Operation operation = AnnotationUtils
                                .findAnnotation(method.getDeclaringClass(), method, Operation.class);

                        if (operation == null) {
                            // Methods that are not operations are cached as the NULL marker, so
                            // later calls skip the annotation search. The marker is turned back
                            // into null before returning.
                            ctx = NULL;
                        } else {
                            BusService service = AnnotationUtils
                                    .findAnnotation(method.getDeclaringClass(), BusService.class);

                            if(service == null) {
                                ctx = NULL;
                            } else {
                                ctx = new OpContext();
                                ctx.type = service.type();
                                ctx.realm = service.realm();
                                ctx.version = service.version();
                                ctx.op = operation.name();
                                // An empty operation name falls back to the Java method name.
                                if(ctx.op.isEmpty()) {
                                    ctx.op = method.getName();
                                }

                                Result result = AnnotationUtils
                                        .findAnnotation(method.getDeclaringClass(), method, Result.class);
                                if(result != null) {
                                    ctx.result = result.value();
                                }

                                // Iterate over parameters and check annotations
                                int nParams = method.getParameterTypes().length;
                                // There is one slot per method parameter, which lets addParams
                                // index it directly with the argument position. Parameters without
                                // a supported annotation keep a null slot and are never sent.
                                ctx.paramContexts = new ParamContext[nParams];
                                for (int paramIndex = 0; paramIndex < nParams; paramIndex++) {
                                    Annotation paramAnnotation = AnnotationUtils
                                            .findAnnotation(method.getDeclaringClass(), method, paramIndex,
                                                    AnnotationUtils.getSupportedParamAnnotations());
                                    if (paramAnnotation != null) { // We ignore unspecified parameters
                                        ctx.paramContexts[paramIndex] = new ParamContext();
                                        // The bus parameter name is the "value" element of
                                        // whichever supported parameter annotation was found.
                                        ctx.paramContexts[paramIndex].name = AnnotationUtils.invokeNoArgsMethod
                                                (paramAnnotation, "value", String.class);

                                        Optional optional = AnnotationUtils
                                                .findAnnotation(method.getDeclaringClass(), method, paramIndex,
                                                        Optional.class);
                                        if(optional != null) {
                                            ctx.paramContexts[paramIndex].optional = true;
                                        }
                                    }
                                }
                            }
                        }
                        ops.put(method, ctx);
                    }

                    // OpContext does not override equals, so this is an identity check against the
                    // shared marker.
                    if(NULL.equals(ctx)) {
                        ctx = null;
                    }
                }

                return ctx;
            }
        }
    }

    /**
     * Maps the Data returned by the Service to the object that the user has specified, catching the
     * specific Exception that might be thrown to report it properly
     *
     * @param data the data instance to convert.
     * @param type the type to convert the data to.
     * @param <T> The type returned, same as specified by the user method
     * @return The object created using the data
     * @throws IOException Thrown if the mapping fails
     */
    public static <T> T convertData(@Nonnull Data<T> data, @Nonnull Class<T> type) throws IOException {
        // The cast throws ClassCastException if the converted object is not an instance of type.
        return type.cast(mapReturnType(data, type));
    }

    /**
     * Maps the provided data to the class specified by type, catching the
     * specific Exception that might be thrown to report it properly
     *
     * @param data the Data instance to convert to an object.
     * @param type the class to which the data object is to be mapped.
     * @return The object created using the data.
     *
     * @throws IOException Thrown if the mapping fails.
     */
    private static <T> Object mapReturnType(@Nonnull Data<?> data, @Nonnull Class<?> type) throws IOException {
        try {
            return MessageProcessingHelper.convertDataToObject(data, type);
        } catch(BusAccessException e) {
            // Mapping failures are reported as IOException so callers can tell them apart from bus
            // errors.
            throw new IOException("mismatched return type", e);
        }
    }

    private static final class Config {
        private long timeout;
        private String realm;
        private int version = -1;
    }

    private static final class OpContext {

        private String type;
        private String realm;
        private int version;
        private String op;
        private String result;
        private ParamContext[] paramContexts;
    }

    private static final class ParamContext {

        private String name;
        private boolean optional;
    }

    /**
     * A classloader that searches through a list of other classloaders, taking a class
     * from the first that has it.
     */
    private static class MergedClassLoader extends ClassLoader {

        private final ClassLoader[] loaders;

        public MergedClassLoader(ClassLoader... loaders) {
            // The default parent is the system class loader. loadClass asks the parent first, so
            // findClass only runs for classes the parent cannot find.
            super();
            this.loaders = loaders;
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            // Loaders are tried in the order given, which is the interface's loader before this
            // factory's loader.
            for(ClassLoader loader : loaders) {
                try {
                    return loader.loadClass(name);
                } catch (ClassNotFoundException e) {
                    LOG.debug(e.getMessage(), e);
                }
            }

            throw new ClassNotFoundException(name);
        }

        @Override
        public URL findResource(String name) {
        	// Resources follow the same order, and the first non-null URL is returned.
        	for(ClassLoader loader: loaders) {
        		URL url = loader.getResource(name);
        		if(url != null) {
        			return url;
        		}
        	}
        	
        	return null;
        }
    }
}
