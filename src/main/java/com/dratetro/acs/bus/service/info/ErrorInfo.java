/*
 * Immutable error metadata that Jackson writes from the annotated fields and reads through the
 * @JsonCreator constructor, where status, severity and messageTemplate are required and
 * description and origin are optional. A missing origin defaults to SERVICE, so origin is never
 * null after construction. equals and hashCode cover the same five fields, which keeps them
 * consistent.
 */
package com.dratetro.acs.bus.service.info;

import com.dratetro.acs.bus.error.ErrorOriginType;
import com.dratetro.acs.bus.error.ErrorSeverity;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Meta data for an error.
 */
public class ErrorInfo {

	@JsonProperty
	private final int status;
	@JsonProperty
	private final ErrorSeverity severity;
	@JsonProperty
	private final String messageTemplate;
	@JsonProperty
	private final String description;
	@JsonProperty
	private final ErrorOriginType origin;
	
	/**
	 * Shorthand for errors without a description; a null origin passed here still becomes SERVICE.
	 */
	public ErrorInfo(int status, ErrorSeverity severity, String messageTemplate, ErrorOriginType origin) {
		this(status, severity, messageTemplate, null, origin);
	}

	@JsonCreator
	public ErrorInfo(
			@JsonProperty(value = "status", required = true) int status,
			@JsonProperty(value = "severity", required = true) ErrorSeverity severity,
			@JsonProperty(value = "messageTemplate", required = true) String messageTemplate,
			@JsonProperty(value = "description", required = false) String description,
			@JsonProperty(value = "origin", required = false) ErrorOriginType origin
	) {
		this.status = status;
		this.severity = severity;
		this.description = description;
		this.messageTemplate = messageTemplate;
		// Null origin, whether omitted from the JSON or passed explicitly, is replaced with
		// SERVICE.
		if (origin == null) {
			this.origin = ErrorOriginType.SERVICE;
		}
		else {
			this.origin = origin;
		}
	}

	public int getStatus() {
		return status;
	}

	public ErrorSeverity getSeverity() {
		return severity;
	}

	public String getMessageTemplate() {
		return messageTemplate;
	}

	/**
	 * Returns the optional description, which may be null.
	 */
	public String gerDescription() {
		return description;
	}

	public ErrorOriginType getOrigin() {
		return origin;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Compares getClass rather than using instanceof, so an instance of a subclass never
		// equals a plain ErrorInfo.
		if (o == null || getClass() != o.getClass()) return false;

		final ErrorInfo errorInfo = (ErrorInfo) o;

		if (status != errorInfo.status) return false;
		// Enum constants are singletons, so == is enough for severity and, below, for origin.
		if (severity != errorInfo.severity) return false;
		if (messageTemplate != null ? !messageTemplate.equals(errorInfo.messageTemplate) : errorInfo.messageTemplate != null)
			return false;
		if (description != null ? !description.equals(errorInfo.description) : errorInfo.description != null)
			return false;
		return origin == errorInfo.origin;
	}

	@Override
	public int hashCode() {
		// Folds the same fields that equals compares with multiplier 31, with nulls contributing
		// 0, so equal objects always share a hash.
		int result = status;
		result = 31 * result + (severity != null ? severity.hashCode() : 0);
		result = 31 * result + (messageTemplate != null ? messageTemplate.hashCode() : 0);
		result = 31 * result + (description != null ? description.hashCode() : 0);
		result = 31 * result + (origin != null ? origin.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "ErrorInfo{" +
				"status=" + status +
				", severity=" + severity +
				", messageTemplate='" + messageTemplate + '\'' +
				", description='" + description + '\'' +
				", origin=" + origin +
				'}';
	}
}
