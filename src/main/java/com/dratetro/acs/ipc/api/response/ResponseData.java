package com.dratetro.acs.ipc.api.response;

/**
 * Base interface for all response data classes
 */
public interface ResponseData {
}
