package com.dratetro.acs.bus.events.eventbus;

import javax.annotation.Nonnull;

/**
 * It stores incoming objects and allows "publish-subscribe" semantics for them.
 * To subscribe you should annotate method that you would serve as receiver
 * for objects that flow in the bus. Such methods should have single argument type.
 */
public interface EventBus {
	/**
	 * Takes the key returned by subscribe and removes all of that subscriber's methods at once; an
	 * unknown key has no effect.
	 */
	public void unsubscribe(String key);

	/**
	 * Add a new subscriber to objects posted to the bus.
	 * @param subscriber target instance to receive objects via method
	 * @return key attached to this specific instance of subscriber and set of annotated methods
	 * to identify connection later
	 */
	public String subscribe(@Nonnull Object subscriber);

	/**
	 * Post a new object to the bus
	 * @param event object that must be sent to subscribers
	 */
	public void post(@Nonnull Object event);
}
