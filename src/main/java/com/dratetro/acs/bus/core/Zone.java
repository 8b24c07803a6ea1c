/*
 * Holds the two reserved zone ids and helpers that sort a zone id by them.
 */
package com.dratetro.acs.bus.core;

import com.dratetro.acs.bus.zone.IcsZone;
import com.dratetro.acs.bus.zone.ServiceScope;

/**
 * Contain constants related to IcsZone
 */
public final class Zone {
	public static final String MULTIZONE = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
	public static final String LOCAL = "00000000-0000-0000-0000-000000000000";

	public static final IcsZone DEFAULT_LOCAL_ZONE = new IcsZone(Zone.LOCAL, null);
	
	private Zone() {}
	
	public static ServiceScope getServiceScope(String zoneId) {
		// Any id other than MULTIZONE, compared ignoring case, maps to LOCAL. A null zoneId throws
		// here, while isMultiZone returns false for null.
		return zoneId.equalsIgnoreCase(MULTIZONE) ? ServiceScope.MULTIZONE : ServiceScope.LOCAL;
	}

	public static boolean isMultiZone(String zoneId) {
		return MULTIZONE.equalsIgnoreCase(zoneId);
	}

	public static boolean isLocalZone(String zoneId) {
		// Unlike the MULTIZONE checks, this comparison is case-sensitive.
		return LOCAL.equals(zoneId);
	}
}
