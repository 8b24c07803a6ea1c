/*
 * Provides a fixed OperationInfo for the service health check, with a constant name and
 * description and an isAsync that always returns true. Only the invocant and method can be
 * changed; getInvocant and getMethod return null until their setters have run. Every other
 * accessor and setter throws UnsupportedOperationException, so code that reads parameter names,
 * result details, access policy, examples, optional parameters, the gateway flag or REST info from
 * an arbitrary OperationInfo fails on this one.
 */
package com.dratetro.acs.bus.service.info;

import com.dratetro.acs.bus.service.security.AccessPolicy;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Custom implementation of {@link com.dratetro.acs.bus.service.info.OperationInfo} for health check API.
 */
class CustomHealthCheckOperation implements OperationInfo {
	/**
	 * Object the health check method is called on; null until setInvocant runs.
	 */
	private Object invocant;
	/**
	 * Health check method; null until setMethod runs.
	 */
	private Method method;

	@Nonnull
	@Override
	public String getName() {
		// Constant, because setName throws and the name cannot be changed.
		return "serviceHealth";
	}

	@Override
	public void setName(@Nonnull String name) {
		throw new UnsupportedOperationException();
	}

	@Nullable
	@Override
	public String getDescription() {
		return "Check service health.";
	}

	@Override
	public void setDescription(@Nonnull String description) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Throws rather than returning an empty list, so callers cannot treat this as a parameterless
	 * operation.
	 */
	@Nonnull
	@Override
	public List<String> getParameterNames() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setParameterNames(@Nonnull List<String> parameterNames) {
		throw new UnsupportedOperationException();
	}

	@Nullable
	@Override
	public String getResultName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setResultName(@Nonnull String resultName) {
		throw new UnsupportedOperationException();
	}

	@Nonnull
	@Override
	public AccessPolicy getExternalAccessPolicy() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setExternalAccessPolicy(@Nonnull AccessPolicy externalAccessPolicy) {
		throw new UnsupportedOperationException();
	}

	@Nonnull
	@Override
	public Map<String, String> getExamples() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setExamples(@Nonnull Map<String, String> examples) {
		throw new UnsupportedOperationException();
	}

	@Nonnull
	@Override
	public Method getMethod() {
		return method;
	}

	@Override
	public void setMethod(@Nonnull Method method) {
		this.method = method;
	}

	@Nonnull
	@Override
	public Set<String> getOptionalParams() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setOptionalParams(@Nonnull Set<String> optionalParams) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Always true, and setAsync throws, so this operation reports itself as asynchronous whatever
	 * method is set.
	 */
	@Override
	public boolean isAsync() {
		return true;
	}

	@Override
	public void setAsync(boolean async) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Both gateway accessors throw, so this operation has no gateway flag to set or read.
	 */
	@Override
	public void setFromGateway() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isFromGateway() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Class<?> getResultType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setResultType(Class<?> resultType) {
		throw new UnsupportedOperationException();
	}

	@Nullable
	@Override
	public Object getInvocant() {
		return invocant;
	}

	@Override
	public void setInvocant(@Nonnull Object invocant) {
		// Replaces any previously stored invocant.
		this.invocant = invocant;
	}

	@Nullable
	@Override
	public RestRequestInfo getRestRequestInfo() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setRestRequestInfo(@Nullable RestRequestInfo restRequestInfo) {
		throw new UnsupportedOperationException();
	}
}
