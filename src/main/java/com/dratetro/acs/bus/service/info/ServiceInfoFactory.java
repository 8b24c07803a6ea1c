/*
 * Builds a ServiceInfo describing a bus service from its @BusService-annotated instance or class,
 * or adds more error codes and operations to an existing one. getBaseServiceInfo reads the service
 * identity and external access policy from annotations. The error code helpers then run, followed
 * by addOperationInfos, which turns each public method that OperationInfoFactory accepts into an
 * OperationInfo. Each addOperationInfos run ends with fixExamples, so JSON examples are rewritten
 * only after all operations are in place. The instance path also applies a realm marker, a
 * separate health check slot and the gateway flag, which the class path does not.
 */
package com.dratetro.acs.bus.service.info;

import com.dratetro.acs.bus.annotations.AccessRights;
import com.dratetro.acs.bus.annotations.AnnotationUtils;
import com.dratetro.acs.bus.annotations.BusService;
import com.dratetro.acs.bus.annotations.ServiceRealm;
import com.dratetro.acs.bus.service.security.AccessPolicy;
import com.dratetro.acs.bus.zone.ServiceScope;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects info about BusService based on its class (finds all the bus service
 * annotations and uses them to construct new ServiceInfo object)
 */
public final class ServiceInfoFactory
{

    /**
     * Used at trace level for methods that are skipped and at warn level for examples that fail to
     * parse.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ServiceInfoFactory.class);

    private ServiceInfoFactory()
    {

    }

    public static ServiceInfo createServiceInfo(Object service)
    {
        ServiceInfo info = getBaseServiceInfo(service.getClass());

        Object realm = AnnotationUtils.findValueForMarkerAnnotation(service, ServiceRealm.class);
        // A null or non-String marker value leaves the realm taken from @BusService in place.
        if (realm instanceof String)
        {
            info.setServiceRealm((String) realm);
        }

        // Error codes declared by the service are added before the internal error codes, and both
        // are added before the operations.
        ErrorInfoFactory.addErrorCodesInfo(info, service);
        ErrorInfoFactory.addInternalErrorCodesInfo(info);
        addOperationInfos(info, service);

        return info;
    }

    public static ServiceInfo createServiceInfo(Class clazz)
    {
        ServiceInfo info = getBaseServiceInfo(clazz);

        ErrorInfoFactory.addErrorCodesInfo(info, clazz);
        ErrorInfoFactory.addInternalErrorCodesInfo(info);
        addOperationInfos(info, clazz);

        return info;
    }

    /**
     * Extends an existing info without touching its id, type or version; the annotation check
     * throws before anything in info is changed.
     */
    public static void mergeIntoServiceInfo(ServiceInfo info, Object service)
    {
        if (AnnotationUtils.findAnnotation(service.getClass(), BusService.class) == null)
        {
            throw new IllegalArgumentException("Service must have BusService annotation");
        }

        ErrorInfoFactory.addErrorCodesInfo(info, service);
        ErrorInfoFactory.addInternalErrorCodesInfo(info);
        addOperationInfos(info, service);
    }

    public static void mergeIntoServiceInfo(ServiceInfo info, Class clazz)
    {
        if (AnnotationUtils.findAnnotation(clazz, BusService.class) == null)
        {
            throw new IllegalArgumentException("Service class must have BusService annotation");
        }

        ErrorInfoFactory.addErrorCodesInfo(info, clazz);
        ErrorInfoFactory.addInternalErrorCodesInfo(info);
        addOperationInfos(info, clazz);
    }

    /**
     * Each call makes a new random id, so two infos built from the same class never share an id;
     * scope always starts as LOCAL.
     */
    private static ServiceInfo getBaseServiceInfo(Class clazz)
    {
        BusService svcAnn = AnnotationUtils.findAnnotation(clazz, BusService.class);
        if (svcAnn == null)
        {
            throw new IllegalArgumentException("Service is missing @BusService annotation");
        }

        ServiceInfo info = new ServiceInfo(
                UUID.randomUUID().toString(),
                svcAnn.type(),
                svcAnn.realm(),
                svcAnn.version(),
                svcAnn.compatibleVersions(),
                svcAnn.desc(),
                ServiceScope.LOCAL);

        AccessRights accAnn = AnnotationUtils.findAnnotation(clazz, AccessRights.class);
        // With no @AccessRights on the class, external access falls back to FORBIDDEN.
        info.setExternalAccessPolicy(accAnn != null ? accAnn.external() : AccessPolicy.FORBIDDEN);

        return info;
    }

    /**
     * getMethods returns public methods, inherited ones included; methods that
     * OperationInfoFactory rejects throw IllegalArgumentException and are only trace-logged.
     */
    private static void addOperationInfos(ServiceInfo info, Object service)
    {
        for (Method m : service.getClass().getMethods())
        {
            try
            {
                OperationInfo opInfo = OperationInfoFactory.createOperationInfo(service, m);
                
                // A custom health check goes into its own slot and is never added to the operation
                // map.
                if (opInfo instanceof CustomHealthCheckOperation)
                {
                    info.setHealthCheckOperation(opInfo);
                }
                else
                {
                    // The flag is set on every other operation before the duplicate check, but
                    // only newly stored operations keep it.
                    opInfo.setFromGateway();

                    // On a name clash, such as overloads or a merge, the first stored operation
                    // wins; only serviceHealth takes the newer REST info, description and
                    // examples.
                    if (info.getOperations().containsKey(opInfo.getName()))
                    {
                        if (opInfo.getName().equals("serviceHealth"))
                        {                            
                            info.getOperations().get(opInfo.getName()).setRestRequestInfo(opInfo.getRestRequestInfo());
                            info.getOperations().get(opInfo.getName()).setDescription(opInfo.getDescription());
                            info.getOperations().get(opInfo.getName()).setExamples(opInfo.getExamples());
                        }
                    }
                    else
                    {
                        info.getOperations().put(opInfo.getName(), opInfo);
                    }
                }
                
            }
            catch (IllegalArgumentException e)
            {
                // This probably just means that not all methods are annotated as services
                LOG.trace(String.format("Method %s is not annotated as service operation",
                        m.getName()), e);
            }
        }

        fixExamples(info);
    }

    /**
     * Here put overwrites, so for a repeated name the last method returned wins, unlike the
     * instance path.
     */
    private static void addOperationInfos(ServiceInfo info, Class clazz)
    {
        for (Method m : clazz.getMethods())
        {
            try
            {
                OperationInfo opInfo = OperationInfoFactory.createOperationInfo(clazz, m);
                info.getOperations().put(opInfo.getName(), opInfo);
            }
            catch (IllegalArgumentException e)
            {
                // This probably just means that not all methods are annotated as services
                LOG.trace(String.format("Method %s is not annotated as service operation",
                        m.getName()), e);
            }
        }

        fixExamples(info);
    }

    /**
     * Expands each JSON-looking example into a full message: serviceType, serviceRealm,
     * serviceVersion and op come from info, and only context and paramSet are kept from the
     * example. For op "get", {"paramSet":{"a":1},"x":2} becomes a pretty-printed object with the
     * four header fields and paramSet {"a":1}; "x" is dropped.
     */
    private static void fixExamples(ServiceInfo info)
    {
        ObjectMapper om = new ObjectMapper();

        // loop through all ops and their examples
        // if any of the example looks like a json doc
        // fix the example by adding missing fields that user does not provide
        for (OperationInfo opInfo : info.getOperations().values())
        {
            for (String key : opInfo.getExamples().keySet())
            {
                // The example is trimmed first, so a non-JSON example with surrounding whitespace
                // is also stored trimmed.
                String example = opInfo.getExamples().get(key).trim();

                // check if the example is a json doc, e.g. {...}
                if (example.startsWith("{") && example.endsWith("}"))
                {
                    // fix the json doc
                    try
                    {
                        // create example object with missing fields which user doesn't provide
                        ObjectNode fixedExampleNd = om.createObjectNode();
                        fixedExampleNd.put("serviceType", info.getServiceType());
                        fixedExampleNd.put("serviceRealm", info.getServiceRealm());
                        fixedExampleNd.put("serviceVersion", info.getServiceVersion());
                        fixedExampleNd.put("op", opInfo.getName());

                        // get the actual example so user just need to include interesting fields
                        JsonNode exampleNd = om.readTree(example);

                        if (exampleNd.has("context"))
                        {
                            fixedExampleNd.set("context", exampleNd.get("context"));
                        }

                        if (exampleNd.has("paramSet"))
                        {
                            fixedExampleNd.set("paramSet", exampleNd.get("paramSet"));
                        }

                        // Running this again on a fixed example gives the same content, because
                        // the header fields are rebuilt from info and the two kept fields are
                        // copied across unchanged.
                        example = om.writerWithDefaultPrettyPrinter().writeValueAsString(fixedExampleNd);
                    }
                    catch (IOException e)
                    {
                        // Jackson parse errors are IOExceptions; the example then stays in its
                        // trimmed form.
                        LOG.warn(String.format("Couldn't fix %s example: %s", opInfo.getName(), key), e);
                    }
                }

                // update the example if it has been modified
                if (!example.equals(opInfo.getExamples().get(key)))
                {
                    // This only writes to keys that already exist, after comparing with the stored
                    // value.
                    opInfo.getExamples().put(key, example);
                }
            }
        }
    }
}
