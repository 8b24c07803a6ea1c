/*
 * Mutable OperationInfo holding an operation's name, parameters, result, access policy, examples
 * and reflective target. The default constructor starts with empty collections and FORBIDDEN
 * access. The copy constructor gives the copy its own lists, sets, example map and
 * RestRequestInfo, but shares the Method, invocant and result type. Getters return the live
 * collections, which is how ServiceInfoFactory.fixExamples rewrites examples in place.
 */
package com.dratetro.acs.bus.service.info;

import com.dratetro.acs.bus.service.security.AccessPolicy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains information about service operation.
 */
public class SimpleOperationInfo implements OperationInfo
{

    private String name;
    private String description;
    private List<String> parameterNames;
    private String resultName;
    private AccessPolicy externalAccessPolicy;
    private Map<String, String> examples;
    private Method method;
    private Object invocant;
    private Set<String> optionalParams;
    private RestRequestInfo restRequestInfo;
    private boolean async;
    private Class resultType;
    // indicates that operation is defined on gw for custom ops
    private boolean isFromGateway = false;

    /**
     * Name, description, method, invocant, result and REST info stay null until set.
     */
    public SimpleOperationInfo()
    {
        parameterNames = new ArrayList<>();
        externalAccessPolicy = AccessPolicy.FORBIDDEN;
        examples = new HashMap<>();
        optionalParams = new HashSet<>();
    }

    /**
     * The gateway flag is not copied, so a copy always starts with isFromGateway false.
     */
    public SimpleOperationInfo(OperationInfo other)
    {
        // copy from the other operationInfo
        name = other.getName();
        description = other.getDescription();
        parameterNames = new ArrayList<>(other.getParameterNames());
        resultName = other.getResultName();

        // note that default is forbidden
        externalAccessPolicy = other.getExternalAccessPolicy();

        examples = new HashMap<>(other.getExamples());

        method = other.getMethod();
        invocant = other.getInvocant();

        optionalParams = new HashSet<>(other.getOptionalParams());
        async = other.isAsync();
        resultType = other.getResultType();

        // With no REST info on the source, the copy keeps null instead of creating an empty one.
        if (other.getRestRequestInfo() != null)
        {
            restRequestInfo = new RestRequestInfo(other.getRestRequestInfo());
        }
    }

    @Nonnull
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(@Nonnull String name)
    {
        this.name = name;
    }

    @Nullable
    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public void setDescription(@Nonnull String description)
    {
        this.description = description;
    }

    @Nonnull
    @Override
    public List<String> getParameterNames()
    {
        return parameterNames;
    }

    @Override
    public void setParameterNames(@Nonnull List<String> parameterNames)
    {
        // @Nonnull is not enforced at runtime, so null is rejected here explicitly.
        if (parameterNames == null)
        {
            throw new NullPointerException("ParameterNames cannot be null");
        }

        this.parameterNames = parameterNames;
    }

    @Nullable
    @Override
    public String getResultName()
    {
        return resultName;
    }

    @Override
    public void setResultName(@Nonnull String resultName)
    {
        this.resultName = resultName;
    }

    @Nonnull
    @Override
    public AccessPolicy getExternalAccessPolicy()
    {
        return externalAccessPolicy;
    }

    @Override
    public void setExternalAccessPolicy(@Nonnull AccessPolicy externalAccessPolicy)
    {
        this.externalAccessPolicy = externalAccessPolicy;
    }

    @Nonnull
    @Override
    public Map<String, String> getExamples()
    {
        return examples;
    }

    @Override
    public void setExamples(@Nonnull Map<String, String> examples)
    {
        if (examples == null)
        {
            throw new NullPointerException("Examples cannot be null");
        }

        // The caller's map is stored as given, so later changes made through either reference are
        // seen by both.
        this.examples = examples;
    }

    @Nonnull
    @Override
    public Method getMethod()
    {
        return method;
    }

    @Override
    public void setMethod(@Nonnull Method method)
    {
        if (method == null)
        {
            throw new NullPointerException("Method cannot be null");
        }

        this.method = method;
    }

    @Nonnull
    @Override
    public Set<String> getOptionalParams()
    {
        return optionalParams;
    }

    @Override
    public void setOptionalParams(@Nonnull Set<String> optionalParams)
    {
        if (optionalParams == null)
        {
            throw new NullPointerException("OptionalParams cannot be null");
        }

        // Unlike the parameter names and examples, this set is copied, so later changes to the
        // caller's set do not affect this operation.
        this.optionalParams = new HashSet<>(optionalParams);
    }

    @Override
    public boolean isAsync()
    {
        return async;
    }

    @Override
    public void setAsync(boolean async)
    {
        this.async = async;
    }

    @Override
    public void setFromGateway()
    {
        // One-way flag: nothing here clears it again.
        this.isFromGateway = true;
    }

    @Override
    public boolean isFromGateway()
    {
        return this.isFromGateway;
    }

    @Override
    public Class<?> getResultType()
    {
        return resultType;
    }

    @Override
    public void setResultType(Class<?> resultType)
    {
        this.resultType = resultType;
    }

    @Nullable
    @Override
    public Object getInvocant()
    {
        return invocant;
    }

    @Override
    public void setInvocant(@Nonnull Object invocant)
    {
        this.invocant = invocant;
    }

    @Nullable
    @Override
    public RestRequestInfo getRestRequestInfo()
    {
        return restRequestInfo;
    }

    @Override
    public void setRestRequestInfo(@Nullable RestRequestInfo restRequestInfo)
    {
        this.restRequestInfo = restRequestInfo;
    }
}
