package com.dratetro.acs.bus.message.validator;

/**
 * Result of a {@link MessageValidator#validate} call.
 */
public class ValidationResult {
}
