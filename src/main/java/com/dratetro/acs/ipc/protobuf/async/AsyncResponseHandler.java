package com.dratetro.acs.ipc.protobuf.async;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.ipc.api.response.ResponseData;

/**
 * It represents facility to send asynchronous response data through the handlers.
 *
 * @param <T> Type of response
 */
public abstract class AsyncResponseHandler<T extends ResponseData> implements ResponseHandler<T> {

	/** Callback to return data asynchronously. */ 
	private AsyncCallback<T> asyncCallback;

	/**
	 * Build the handler.
	 * @param asyncCallback Callback to return data through
	 */
	public AsyncResponseHandler(AsyncCallback<T> asyncCallback) {
		// The callback is stored as given, with no null check. A null callback only fails later,
		// when a subclass uses it through getAsyncCallback.
		this.asyncCallback = asyncCallback;
	}
	
	/**
	 * Return the callback to return data through.
	 * @return the asyncCallback
	 */
	public AsyncCallback<T> getAsyncCallback() {
		return asyncCallback;
	}

}
