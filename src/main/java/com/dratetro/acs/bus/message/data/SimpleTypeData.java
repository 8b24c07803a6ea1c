package com.dratetro.acs.bus.message.data;

/**
 * Marker interface for data that wraps a simple value.
 */
public interface SimpleTypeData {
  // marker interface only
}
