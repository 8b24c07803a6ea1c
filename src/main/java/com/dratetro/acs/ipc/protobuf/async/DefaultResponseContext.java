package com.dratetro.acs.ipc.protobuf.async;

import com.dratetro.acs.ipc.api.response.ResponseData;

/**
 * Basic implementation of {@link ResponseContext} interface.
 *
 * @param <T> Type of response
 */
public class DefaultResponseContext<T extends ResponseData> implements ResponseContext<T> {

	/** Is there any error in this non-timed out response */
	private final boolean hasErrors;

	/** Is there timeout for this response */
	private final boolean isTimeout;

	/** Error message if has errors */
	private final String errorMessage;

	/** Data response if not has errors */
	private final T response;

	/**
	 * Define response context.
	 * It can contain errors or not.
	 * @param hasErrors Has errors
	 * @param isTimeout Is timed out
	 * @param errorMessage Error message if has errors
	 * @param response Data response if not has errors
	 */
	public DefaultResponseContext(boolean hasErrors, boolean isTimeout, String errorMessage, T response) {
		// The flags and fields are not checked against each other. For example, hasErrors can be
		// true while errorMessage is null. Per ResponseContext, hasErrors describes only
		// non-timed-out responses, so check isTimeout first.
		this.hasErrors = hasErrors;
		this.isTimeout = isTimeout;
		this.errorMessage = errorMessage;
		this.response = response;
	}

	@Override
	public boolean hasErrors() {
		return hasErrors;
	}

	@Override
	public boolean isTimeout() {
		return isTimeout;
	}

	@Override
	public String errorMessage() {
		return errorMessage;
	}

	@Override
	public T getResponse() {
		return response;
	}

}
