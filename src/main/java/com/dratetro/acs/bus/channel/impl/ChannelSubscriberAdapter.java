package com.dratetro.acs.bus.channel.impl;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccessException;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represent channel subscriber implementation
 * @see ChannelSubscriber
 */
public interface ChannelSubscriberAdapter {
	/**
	 * Subscribe to channel
	 * @param channel channel name
	 * @throws BusAccessException 
	 */
	void subscribeToChannel(@Nonnull String channel, AsyncCallback<Void> callback) throws BusAccessException;
	
	/**
	 * Subscribe to channel with subject filtering
	 * @param channel channel name
	 * @param subjects list of subjects. Null or empty value can be accepted as inclusive filter.
	 * @throws BusAccessException 
	 */
	void subscribeToChannel(@Nonnull String channel, @Nullable List<String> subjects, AsyncCallback<Void> callback) throws BusAccessException;

	/**
	 * Unsubscribe from all subscribed channels
	 */
	void unsubscribeFromChannels(AsyncCallback<Void> callback) throws BusAccessException;
	
	/**
	 * Unsubscribe from subscribed channel
	 */
	void unsubscribeFromChannel(@Nonnull String channel, AsyncCallback<Void> callback) throws BusAccessException;
	
	/**
	 * Check if instance is in active state
	 * @return 'true' if instance is active
	 */
	boolean isActive();
	
	/**
	 * Recover connection (in case it was close unexpected way)
	 * @throws BusAccessException
	 */
	void recoverSubscription() throws BusAccessException;
}
