/*
 * Carries a service context through the base service event, plus an optional callback that is
 * stored and handed back as given.
 */
package com.dratetro.acs.bus.events;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.events.ServiceEvent;

import javax.annotation.Nonnull;

/**
 * Event in case of service status changing
 */
public class StatusChangedEvent extends ServiceEvent {
	
	private final AsyncCallback<Void> asyncCallback;

	/**
	 * @param serviceContext
	 */
	public StatusChangedEvent(@Nonnull ServiceContext serviceContext) {
		// With this constructor getAsyncCallback returns null, so receivers must check for it
		// before use.
		this(serviceContext, null);
	}
	/**
	 * @param serviceContext
	 * @param asyncCallback
	 */
	public StatusChangedEvent(@Nonnull ServiceContext serviceContext, AsyncCallback<Void> asyncCallback) {
		super(serviceContext);
		this.asyncCallback = asyncCallback;
	}
	
	public AsyncCallback<Void> getAsyncCallback() {
		return asyncCallback;
	}
}
