/*
 * Holds an immutable callback error, made up of an error type and a message; the string
 * constructor resolves the type by name and throws IllegalArgumentException when no type matches.
 */
package com.dratetro.acs.bus.impl;

import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.CallbackErrorType;

public class DefaultCallbackError implements CallbackError {

  private final CallbackErrorType type;
  private final String message;

  public DefaultCallbackError(CallbackErrorType type, String message) {
    this.type = type;
    this.message = message;
  }

  public DefaultCallbackError(String type, String message) {
    this.type = CallbackErrorType.getByName(type);
    if (this.type == null) {
      throw new IllegalArgumentException("Invalid error type: " + type);
    }
    this.message = message;
  }

  @Override
  public CallbackErrorType getType() {
    return type;
  }

  @Override
  public String getMessage() {
    return message;
  }
}
