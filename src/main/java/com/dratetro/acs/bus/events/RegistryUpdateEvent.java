package com.dratetro.acs.bus.events;

import com.dratetro.acs.bus.registry.RegistriesHolder;

/**
 * Event in case of changes in any {@link ServiceRegistry}
 */
public class RegistryUpdateEvent {

	private RegistriesHolder registryHolder;
	private boolean localUpdate;
	
	/**
	 * The holder is stored by reference, so readers see the same instance the publisher passed in.
	 */
	public RegistryUpdateEvent(RegistriesHolder registryHolder, boolean localUpdate) {
		this.registryHolder = registryHolder;
		this.localUpdate = localUpdate;
	}

	public RegistriesHolder getRegistryHolder() {
		return registryHolder;
	}
	
	/**
	 * @return
	 * 	<code>true</code> if event was fired on services changes within the IcsZone
	 */
	public boolean isLocalUpdate() {
		return localUpdate;
	}
}
