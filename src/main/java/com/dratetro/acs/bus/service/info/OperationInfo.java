/*
 * Describes an operation's metadata as getter and setter pairs. The Jackson annotations define its
 * JSON form: the description, the examples, the access policy under "allows" and the REST info
 * under "rest" are included. The name, parameters, result, method, invocant, async flag and
 * gateway flag are ignored.
 */
package com.dratetro.acs.bus.service.info;

import com.dratetro.acs.bus.service.security.AccessPolicy;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Meta data for an operation.
 */
public interface OperationInfo {

	@JsonIgnore
	@Nonnull
	String getName();
	void setName(@Nonnull String name);

	@JsonProperty
	@Nullable
	String getDescription();
	void setDescription(@Nonnull String description);

	@JsonIgnore
	@Nonnull
	List<String> getParameterNames();
	void setParameterNames(@Nonnull List<String> parameterNames);

	@JsonIgnore
	@Nullable
	String getResultName();
	void setResultName(@Nonnull String resultName);

	/**
	 * The access policy travels under the key "allows" in the {"external": value} form written by
	 * AccessPolicySerializer.
	 */
	@JsonProperty(value = "allows")
	@JsonSerialize(using = AccessPolicySerializer.class)
	@JsonDeserialize(using = AccessPolicyDeserializer.class)
	@Nonnull
	AccessPolicy getExternalAccessPolicy();
	void setExternalAccessPolicy(@Nonnull AccessPolicy externalAccessPolicy);

	/**
	 * Example values are raw JSON text, as produced by ExamplesDeserializer, and
	 * ExamplesSerializer writes them back out.
	 */
	@JsonProperty
	@JsonSerialize(using = ExamplesSerializer.class)
	@JsonDeserialize(using = ExamplesDeserializer.class)
	@Nonnull
	Map<String, String> getExamples();
	void setExamples(@Nonnull Map<String, String> examples);

	@JsonIgnore
	@Nonnull
	Method getMethod();
	void setMethod(@Nonnull Method method);

	@JsonIgnore
	@Nonnull
	Set<String> getOptionalParams();
	void setOptionalParams(@Nonnull Set<String> optionalParams);

	@JsonIgnore
	boolean isAsync();
	void setAsync(boolean async);

	/**
	 * Takes no argument, so through this interface the gateway flag can be set but not cleared.
	 */
	void setFromGateway();

	@JsonIgnore
	boolean isFromGateway();

	@JsonIgnore
	Class<?> getResultType();
	void setResultType(Class<?> resultType);

	@JsonIgnore
	@Nullable
	Object getInvocant();
	void setInvocant(@Nonnull Object invocant);

	@JsonProperty(value = "rest")
	@Nullable
	RestRequestInfo getRestRequestInfo();
	void setRestRequestInfo(@Nullable RestRequestInfo restRequestInfo);
}
