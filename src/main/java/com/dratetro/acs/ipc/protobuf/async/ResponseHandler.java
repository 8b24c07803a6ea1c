package com.dratetro.acs.ipc.protobuf.async;

import com.dratetro.acs.ipc.api.response.ResponseData;

/**
 * It represents responses handler.
 *
 * @param <T> Type of response
 */
public interface ResponseHandler<T extends ResponseData> {

	/**
	 * Handle the response context (with info about errors, time-outs and the data response)
	 * @param responseContext The response context
	 */
	public void handle(ResponseContext<T> responseContext);
}
