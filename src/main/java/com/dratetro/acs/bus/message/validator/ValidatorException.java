/*
 * Checked exception that MessageValidator.validate declares when validation cannot be carried out;
 * each constructor passes its message and cause straight to Exception.
 */
package com.dratetro.acs.bus.message.validator;

import javax.annotation.Nonnull;

/**
 *
 * Signalized exception in validate method
 *
 */
public class ValidatorException extends Exception {

	public ValidatorException() {
	}

	public ValidatorException(@Nonnull String message) {
		super(message);
	}

	public ValidatorException(@Nonnull String message, @Nonnull Throwable cause) {
		super(message, cause);
	}

	public ValidatorException(@Nonnull Throwable cause) {
		super(cause);
	}

}
