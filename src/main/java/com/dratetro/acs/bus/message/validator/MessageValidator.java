package com.dratetro.acs.bus.message.validator;

/**
 *
 * Interface for validator
 *
 * @param <T>  Type to be validated
 */
public interface MessageValidator<T> {

	/**
	 * Validates message payload in relation to Message type
	 *
	 * @param o object to validate
	 * @return result of validation
	 * @throws ValidatorException if validation cannot be performed
	 */
	ValidationResult validate(T o) throws ValidatorException;
	
}
