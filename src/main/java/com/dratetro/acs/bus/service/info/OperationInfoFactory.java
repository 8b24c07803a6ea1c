/*
 * Builds the OperationInfo metadata that describes a bus service method, reading every setting
 * from annotations found through AnnotationUtils. createOperationInfo requires @Operation or
 * @HealthCheck on the method and @BusService on the class. It then either checks a health-check
 * method's single HealthCheckReporter parameter, or fills a SimpleOperationInfo through
 * populateOperationInformation. That step records parameter names, decides async mode and result
 * type, resolves the external access policy, gathers examples from resource files or an inferred
 * JSON request, and attaches REST metadata when the path passes isValidPath. A badly shaped method
 * makes creation fail with IllegalArgumentException.
 */
package com.dratetro.acs.bus.service.info;

import com.dratetro.acs.bus.HealthCheckReporter;
import com.dratetro.acs.bus.OperationContext;
import com.dratetro.acs.bus.Responder;
import com.dratetro.acs.bus.annotations.AccessRights;
import com.dratetro.acs.bus.annotations.AnnotationUtils;
import com.dratetro.acs.bus.annotations.BusService;
import com.dratetro.acs.bus.annotations.Example;
import com.dratetro.acs.bus.annotations.Examples;
import com.dratetro.acs.bus.annotations.HealthCheck;
import com.dratetro.acs.bus.annotations.Operation;
import com.dratetro.acs.bus.annotations.Optional;
import com.dratetro.acs.bus.annotations.ParamEx;
import com.dratetro.acs.bus.annotations.RestRequest;
import com.dratetro.acs.bus.annotations.Result;
import com.dratetro.acs.bus.message.MutableMessage;
import com.dratetro.acs.bus.service.security.AccessPolicy;
import com.dratetro.acs.util.ArrayUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operation info new instance factory.
 */
@SuppressWarnings({"unused","rawtypes"})
final class OperationInfoFactory {

    private final static Logger LOG = LoggerFactory.getLogger(OperationInfoFactory.class);

    // Shared mapper, used here only to create the JSON object nodes for inferred examples.
    private static final ObjectMapper om = new ObjectMapper();

    // Name of the nested JSON object that holds the inferred parameter values in an example
    // request.
    private static final String FIELD_PARAM_SET = "paramSet";

    

    // Not instantiable; all entry points are static.
    private OperationInfoFactory() {
    }

    
    // Overload for a live service object: metadata comes from its runtime class, and the object is
    // bound as the invocant so the operation can later be called on it.
    static OperationInfo createOperationInfo(Object service, Method method) {

        OperationInfo info = createOperationInfo(service.getClass(), method);

        info.setInvocant(service);

        return info;
    }

    
    // Overload that only describes the method; no invocant is set, so a caller that needs one must
    // set it.
    static OperationInfo createOperationInfo(Class clazz, Method method) {        

        Operation opAnn = AnnotationUtils.findAnnotation(clazz, method, Operation.class);
        HealthCheck healthAnn = AnnotationUtils.findAnnotation(clazz, method, HealthCheck.class);
        // Either annotation is enough. When both are present, healthAnn is non-null, so the
        // health-check branch below wins.
        if (opAnn == null && healthAnn == null) {
            throw new IllegalArgumentException("Method is missing @Operation annotation");
        }

        // The class-level @BusService is required even for health checks, although only the
        // operation branch uses it.
        BusService svcAnn = AnnotationUtils.findAnnotation(clazz, BusService.class);
        if (svcAnn == null) {
            throw new IllegalArgumentException("Service is missing @BusService annotation");
        }

        OperationInfo info;
        if(healthAnn == null) {
            info = new SimpleOperationInfo();
            info.setMethod(method);
            // An empty annotation name falls back to the Java method name; for example, name "" on
            // method getUser gives "getUser".
            info.setName(opAnn.name().isEmpty() ? method.getName() : opAnn.name());
            info.setDescription(opAnn.desc());
            populateOperationInformation(clazz, method, info, svcAnn);
        }else {
            // Health-check entries get only the method; name, description, parameters and policy
            // are not filled here.
            info = new CustomHealthCheckOperation();
            info.setMethod(method);
            verifyHealthCheckOperationInformation(clazz, method);
        }

        return info;
    }
    
    /*
     * Definition prescribes a single argument of type HealthCheckReporter.
     * This method verifies the operation method against this rule.
     * IllegalArgumentException is thrown if verification fails.
     */
    private static void verifyHealthCheckOperationInformation(Class clazz, Method method) {
        // A health check must take exactly one argument; zero or two arguments both fail.
        if(method.getParameterTypes().length != 1) {
            throw new IllegalArgumentException("Method @HealthCheck has invalid parameters");
        }
        // The parameter type must be HealthCheckReporter itself or a subtype of it.
        if(!HealthCheckReporter.class.isAssignableFrom(method.getParameterTypes()[0])) {
            throw new IllegalArgumentException("Method @HealthCheck has invalid parameters");
        }
    }

    private static void populateOperationInformation(Class clazz, Method method, OperationInfo info, BusService svcAnn) {
    	
    	// -1 means not found; the found index later selects which generic parameter supplies the
    	// result type.
    	int responderInd = -1;
    	int opContextInd = -1;
    	
        for (int i = 0; i < method.getParameterTypes().length; i++) {
        	// Exact class comparison, so only a parameter declared as Responder itself is
        	// detected, not a subtype.
        	if(method.getParameterTypes()[i] == Responder.class) {
        		if(responderInd != -1) {
        			String warnMessage = String.format("Method [%s] can't have multiple Responder arguments", method.getName());
        			LOG.error(warnMessage);
        			
        			throw new IllegalArgumentException(warnMessage);
        		}
        		
        		responderInd = i;
        	}

        	if(method.getParameterTypes()[i] == OperationContext.class) {
        		if(opContextInd != -1) {
        			String warnMessage = String.format("Method [%s] can't have multiple OperationContext arguments", method.getName());
        			LOG.error(warnMessage);
        			
        			throw new IllegalArgumentException(warnMessage);        			
        		}
        		        		
        		opContextInd = i;        		
        	}

            // An unannotated parameter gets the name "", so parameterNames stays index-aligned
            // with the method's parameters, including Responder or OperationContext slots.
            Annotation param = AnnotationUtils.findAnnotation(
                    clazz, method, i, AnnotationUtils.getSupportedParamAnnotations());
            String paramName = (param != null ? AnnotationUtils.invokeNoArgsMethod(param, "value", String.class) : "");
            info.getParameterNames().add(paramName);
            Optional optional = AnnotationUtils.findAnnotation(clazz, method, i, Optional.class);
            if (optional != null) {
                // Optional parameters are recorded by name; an optional parameter without a name
                // annotation adds "".
                info.getOptionalParams().add(paramName);
            }
        }
        
        // Only checked after the loop, because both indices are known only once every parameter
        // has been seen.
        if(responderInd != -1 && opContextInd != -1) {
        	
        	String warnMessage = String.format("Method [%s] can't have both Responder and OperationContext arguments", method.getName());
			LOG.error(warnMessage);
			
			throw new IllegalArgumentException(warnMessage);        			
        }
        
        // An operation is async exactly when it takes a Responder or an OperationContext; its
        // result goes through that argument.
        info.setAsync(responderInd != -1 || opContextInd != -1);

        // An async method must return void, since its result is delivered through the argument,
        // not returned.
        if(info.isAsync() && !method.getReturnType().equals(Void.TYPE)){

        	String warnMessage = String.format("Method [%s] can't have Responder or OperationContext argument and non void return type simultaneously", method.getName());
        	LOG.error(warnMessage);
        	
			throw new IllegalArgumentException(warnMessage);
        }

        // By this point at most one index is set, so this picks whichever argument is present.
        int asyncArgIndex = opContextInd != -1 ? opContextInd : responderInd;
        
        //
        // responders use a generic method and the result type comes from there
        //
        if(info.isAsync()){
            // Takes the first type argument of the async parameter's generic type and keeps its
            // raw class; for example, Responder<List<String>> gives List.class. The parameter must
            // be declared with a type argument.
            info.setResultType(TypeFactory.defaultInstance().constructType(((ParameterizedType)method.getGenericParameterTypes()[asyncArgIndex]).getActualTypeArguments()[0]).getRawClass());
        }
        else {
            // Synchronous operations use the declared return type, which is void.class when
            // nothing is returned.
            info.setResultType(method.getReturnType());
        }

        // The result name is set only when @Result is present; otherwise info keeps its own
        // default.
        Result result = AnnotationUtils.findAnnotation(clazz, method, Result.class);
        if (result != null) {
            info.setResultName(result.value());
        }

        // first check whether operation is annotated directly:
        AccessRights opAccess = AnnotationUtils.findAnnotation(clazz, method, AccessRights.class);
        // Precedence is method-level @AccessRights, then class-level, then FORBIDDEN when neither
        // exists.
        if (opAccess != null) {
            info.setExternalAccessPolicy(opAccess.external());
        } else {
            // next check for the service:
            AccessRights svcAccess = AnnotationUtils.findAnnotation(clazz, AccessRights.class);
            if (svcAccess != null) {
                info.setExternalAccessPolicy(svcAccess.external());
            } else {
                // default
                info.setExternalAccessPolicy(AccessPolicy.FORBIDDEN);
            }
        }

        // operation examples:
        populateExamplesMap(info, svcAnn, clazz, method);

        // optional rest request
        RestRequest restRequest = AnnotationUtils.findAnnotation(clazz, method, RestRequest.class);
        // isValidPath either returns true or throws, so a bad REST path fails the whole creation
        // rather than being skipped.
        if (restRequest != null && isValidPath(restRequest.path())) {
            RestRequestInfo restRequestInfo = new RestRequestInfo(
                    restRequest.path(), restRequest.method().getValue(),
                    restRequest.queryParams(), restRequest.bodyParam(),
                    restRequest.resultParam());
            info.setRestRequestInfo(restRequestInfo);
        }                
    }

    /**
     * Populates the operation's example map from {@code @Example} or
     * {@code @Examples} annotation or auto-infers from method argument types.
     *
     * @param info the operation information.
     * @param svc the service annotation.
     * @param serviceClass the service class containing the example annotation usually.
     * @param method the operation method containing the example annotation usually.
     * @return the populated example arguments map.
     */
    private static Map<String, String> populateExamplesMap(OperationInfo info, BusService svc, Class serviceClass, Method method) {
        // This map is owned by info, so every put below updates the operation in place.
        Map<String, String> exampleMap = info.getExamples();
        List<Example> examples = new ArrayList<>();
        Examples examplesAnn = AnnotationUtils.findAnnotation(serviceClass, method, Examples.class);
        if (examplesAnn != null) {
            // Examples from @Examples come first and a single @Example is added after them; a
            // later example with the same name overwrites an earlier one.
            examples.addAll(Arrays.asList(examplesAnn.value()));
        }
        Example exampleAnn = AnnotationUtils.findAnnotation(serviceClass, method, Example.class);
        if (exampleAnn != null) {
            examples.add(exampleAnn);
        }

        for (Example example : examples) {
            String exampleStr = getExampleFromFile(serviceClass, example);
            // A missing, unreadable or whitespace-only file produces no entry.
            if (exampleStr != null && !exampleStr.isEmpty()) {
                exampleMap.put(example.name(), exampleStr);
            }
        }
        // Inference runs only when no file-based example yielded text; the inferred entry is keyed
        // by the operation name.
        if (exampleMap.isEmpty()) {
            String exampleStr = inferExampleJson(svc, info.getName(), serviceClass, method);
            if (exampleStr != null) {
                exampleMap.put(info.getName(), exampleStr);
            }
        }
        return exampleMap;
    }

    private static String getExampleFromFile(Class serviceClass, Example example) {
        if (example.file() == null) {
            return null;
        }
        // Class.getResourceAsStream resolves a relative name against that class's package, and a
        // name starting with '/' against the classpath root.
        InputStream is = serviceClass.getResourceAsStream(example.file());
        if (is == null) {
            // Try the rest of the class hierarchy
            Set<Class<?>> classHierarchy = AnnotationUtils.getInheritance(serviceClass);
            // The service class was already tried, so the fallback loop skips it; the first class
            // in the hierarchy that finds the resource wins.
            classHierarchy.remove(serviceClass);
            for (Class<?> clazz : classHierarchy) {
                is = clazz.getResourceAsStream(example.file());
                if (is != null) {
                    break;
                }
            }
        }
        if (is == null) {
            LOG.warn("Couldn't find example: {}", example.file());
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // No charset is given, so the platform default charset decodes the file.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            int bufLength = 1024;
            char[] buf = new char[bufLength];
            int numRead;

            // Reads in 1024-char chunks and appends only numRead characters, so leftover buffer
            // content never reaches the result.
            while ((numRead = reader.read(buf)) != -1) {
                builder.append(String.valueOf(buf, 0, numRead));
                Arrays.fill(buf, (char) 0);
            }
        } catch (IOException e) {
            // On a read error the text read so far is still returned below, not null.
            LOG.warn(String.format("Couldn't read example: %s", example.file()), e);
        } finally {
            try {
                reader.close();
            } catch (IOException e1) {
                LOG.trace("Failed to close BufferedReader", e1);
            }
        }
        // Trimmed, so a whitespace-only file yields "", which the caller treats as no example.
        return builder.toString().trim();
    }

    private static String inferExampleJson(BusService svcAnn, String opName, Class serviceClass,
                                               Method method) {
        Class[] paramTypes = method.getParameterTypes();

        // Inferred examples form a request envelope with the service identity from @BusService,
        // the op name, and a paramSet object for the arguments.
        ObjectNode exampleNd = om.createObjectNode();
        exampleNd.put("type", "request");
        exampleNd.put("serviceType", svcAnn.type());
        exampleNd.put("serviceRealm", svcAnn.realm());
        exampleNd.put("serviceVersion", svcAnn.version());
        exampleNd.put("op", opName);

        // If the operation's only argument is a message,
        // ...don't provide any example parameters...
        for (int i = 0; i < paramTypes.length; i++) {
            Class type = paramTypes[i];
            // When the only parameter is a MutableMessage, no paramSet is produced at all.
            if (paramTypes.length == 1 && MutableMessage.class.isAssignableFrom(type)) {
                break;
            }
            // The name annotation is looked up against the method's declaring class, while
            // @ParamEx below is looked up against the service class.
            Annotation paramAnn = AnnotationUtils.findAnnotation(
                    method.getDeclaringClass(), method, i,
                    AnnotationUtils.getSupportedParamAnnotations());
            ParamEx paramExAnn = AnnotationUtils.findAnnotation(
                    serviceClass, method, i, ParamEx.class);

            String name = (paramAnn != null ? AnnotationUtils.invokeNoArgsMethod(paramAnn, "value", String.class) : null);
            String example = (paramExAnn != null ? paramExAnn.value() : null);
            // Parameters without a name annotation, such as a Responder slot, are left out of
            // paramSet.
            if (name != null)
            try {
                // Dispatches on parameter type. Without @ParamEx the defaults are 1, 1, 1.0, 1f,
                // BigDecimal.ONE and true.
                if ((int.class == type || Integer.class.isAssignableFrom(type))) {
                    int intValue = (example != null ? Integer.valueOf(example) : 1);
                    // with() creates the paramSet object on first use and reuses it for later
                    // parameters.
                    exampleNd.with(FIELD_PARAM_SET).put(name, intValue);
                } else if ((long.class == type || Long.class.isAssignableFrom(type))) {
                    long longValue = (example != null ? Long.valueOf(example) : 1);
                    exampleNd.with(FIELD_PARAM_SET).put(name, longValue);
                } else if ((double.class == type || Double.class.isAssignableFrom(type))) {
                    double doubleValue = (example != null ? Double.valueOf(example) : 1.0);
                    exampleNd.with(FIELD_PARAM_SET).put(name, doubleValue);
                } else if ((float.class == type || Float.class.isAssignableFrom(type))) {
                    float floatValue = (example != null ? Float.valueOf(example) : 1f);
                    exampleNd.with(FIELD_PARAM_SET).put(name, floatValue);
                } else if (BigDecimal.class.isAssignableFrom(type)) {
                    BigDecimal bdValue = (example != null ? new BigDecimal(example) : BigDecimal.ONE);
                    exampleNd.with(FIELD_PARAM_SET).put(name, bdValue);
                } else if ((boolean.class == type || Boolean.class.isAssignableFrom(type))) {
                    // Boolean.valueOf never throws: any text other than "true", ignoring case,
                    // gives false.
                    boolean booleanValue = (example != null ? Boolean.valueOf(example) : true);
                    exampleNd.with(FIELD_PARAM_SET).put(name, booleanValue);
                } else { // Note, this intentionally includes POJOs except Boolean and BigDecimal:
                    // Every other type gets the example text or the class's simple name, for
                    // example "String".
                    String stringValue = example != null ? example : type.getSimpleName();
                    exampleNd.with(FIELD_PARAM_SET).put(name, stringValue);
                }
            } catch (NumberFormatException nfe) {
                // example value may be "bad" (not parsable as e.g. int, long, etc).
                String stringValue = example != null ? example : type.getSimpleName();
                // A value that fails to parse is kept as its raw text; for example,
                // @ParamEx("abc") on an int parameter gives "abc".
                exampleNd.with(FIELD_PARAM_SET).put(name, stringValue);
            }
        }
        // For example, {"type":"request","serviceType":...,"op":"getUser","paramSet":{"id":1}}.
        return exampleNd.toString();
    }


    /**
     * Checks if the supplied path is a valid REST path.
     *
     * @param path the path to check.
     * @return {@code true} if the path is valid.
     * @throws IllegalArgumentException if the path is not valid.
     */
    static boolean isValidPath(String path) {
        // Splits on '/'; the path "/a/{rest*}" gives the segments "", "a" and "{rest*}".
        String[] dirs = path.split("\\/");

        dirs = ArrayUtil.trimArray(dirs);
        // An empty path is accepted.
        if (dirs.length == 0) {
            return true;
        }
        for (int i = 0; i < dirs.length; i++) {
            String dir = dirs[i];
            // A wildcard segment must name its parameter; "{*}" has no name.
            if ("{*}".equals(dir)) {
                throw new IllegalArgumentException("Missing wildcard parameter name in the path");
            }
            // A wildcard segment looks like "{rest*}"; a segment such as "{a*}{b*}" holds two
            // wildcards and is rejected.
            if (dir.startsWith("{") && dir.endsWith("*}")) {
                if (countOccurrencesOf(dir, "*}") > 1) {
                    throw new IllegalArgumentException("More than one wildcard parameter in the path");
                }
                // A wildcard can only be the last segment; "/{rest*}/x" fails.
                if (i != dirs.length - 1) {
                    throw new IllegalArgumentException("Wildcard parameter not at the tail of the path");
                }
            }
        }
        // Never returns false: an invalid path throws instead.
        return true;
    }

    /**
     * Count the occurrences of the substring in string s.
     * @param str string to search in. Return 0 if this is empty.
     * @param sub string to search for. Return 0 if this is empty.
     */
    private static int countOccurrencesOf(String str, String sub) {
        // Guards the loop below, because indexOf with an empty substring would match at the same
        // index forever.
        if ("".equals(str) || "".equals(sub)) {
            return 0;
        }
        int count = 0;
        int idx = 0;
        // Counts non-overlapping matches by jumping past each one; "*}*}" gives 2.
        while ((idx = str.indexOf(sub, idx)) != -1) {
            count++;
            idx += sub.length();
        }
        return count;
    }

}
