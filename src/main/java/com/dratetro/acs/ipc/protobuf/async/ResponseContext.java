package com.dratetro.acs.ipc.protobuf.async;

import com.dratetro.acs.ipc.api.response.ResponseData;

/**
 * This class provides helper data and methods to handle asynchronous responses.
 *
 * @param <T> Type of response
 */
public interface ResponseContext<T extends ResponseData> {

	/**
	 * Check if there is error in this non-timed out response.
	 * @return True if has errors, false otherwise.
	 */
	public boolean hasErrors();

	/**
	 * Check if there is timeout for this response
	 * @return True if timed out, false otherwise.
	 */
	public boolean isTimeout();

	/**
	 * Return error message for this response (if has errors)
	 * @return The error message.
	 */
	public String errorMessage();

	/**
	 * Return the non-error data response
	 * @return The data
	 */
	public T getResponse();

}
