/*
 * Builds maps from error code to ErrorInfo and merges them into a ServiceInfo. Internal codes come
 * from a fixed table, and service codes come from the Errors and Error annotations found on a
 * service class. Every path ends in putErrorCodes, which either installs the first map or merges
 * into the existing one. Call order matters: when internal and service entries share a code, the
 * entry added by the later call is the one kept.
 */
package com.dratetro.acs.bus.service.info;

import com.dratetro.acs.bus.annotations.AnnotationUtils;
import com.dratetro.acs.bus.annotations.Errors;
import com.dratetro.acs.bus.error.ErrorOriginType;
import com.dratetro.acs.bus.error.ErrorSeverity;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * Factory for {@link ErrorInfo}.
 */
public final class ErrorInfoFactory {

	/**
	 * These codes are the keys of the error-code map. They are zero-padded, so TreeMap ordering
	 * lists them I0001 to I0011.
	 */
	public static final String I_0001 = "I0001";
	public static final String I_0002 = "I0002";
	public static final String I_0003 = "I0003";
	public static final String I_0004 = "I0004";
	public static final String I_0005 = "I0005";
	public static final String I_0006 = "I0006";
	public static final String I_0007 = "I0007";
	public static final String I_0008 = "I0008";
	public static final String I_0009 = "I0009";
	public static final String I_0010 = "I0010";
	public static final String I_0011 = "I0011";

	/**
	 * These are the status values given to internal entries: I0001 gets 404, I0010 gets 501, I0011
	 * gets 503, and every other code gets 500.
	 */
	private final static int CODE_404 = 404;
	private final static int CODE_500 = 500;
	private final static int CODE_501 = 501;
	private final static int CODE_503 = 503;
	/**
	 * The %{...} placeholders stay verbatim in the stored template.
	 */
	private final static String REQUESTED_RESOURCE_RESOURCE_NOT_FOUND = "Requested resource %{resource} not found";
	private final static String INTERNAL_SERVICE_ERROR = "Internal service error";
	private final static String NOT_PERMITTED_TO_EXECUTE_OPERATION = "Not permitted to execute operation %{operation}";
	private final static String ENCODING_IS_NOT_SUPPORTED = "Encoding %{encoding} is not supported";
	private final static String REQUEST_DESERIALIZATION_ERROR = "Request deserialization error";
	private final static String REQUEST_SERIALIZATION_ERROR = "Request serialization error";
	private final static String RESPONSE_DESERIALIZATION_ERROR = "Response deserialization error";
	private final static String RESPONSE_SERIALIZATION_ERROR = "Response serialization error";
	private final static String SERVICE_IS_OUT_OF_MEMORY = "Service is out of memory";
	private final static String OPERATION_IS_NOT_IMPLEMENTED = "Operation %{operation} is not implemented";
	private final static String SERVICE_COMMUNICATION_ERROR = "Service communication error";

	/**
	 * Static helpers only; no instances.
	 */
	private ErrorInfoFactory() {
	}


	/**
	 * Modifies serviceInfo in place and returns the same instance.
	 */
	static ServiceInfo addInternalErrorCodesInfo(@Nonnull ServiceInfo serviceInfo) {
		// A service entry that reuses an internal code such as I0001 is overwritten here if this
		// runs after addErrorCodesInfo.
		putErrorCodes(serviceInfo, getInternalErrors());
		return serviceInfo;
	}

	/**
	 * Builds a new TreeMap on every call, so callers may change the result. Every internal entry
	 * has severity ERROR and origin INTERNAL.
	 */
	public static Map<String, ErrorInfo> getInternalErrors() {
		Map<String, ErrorInfo> errors = new TreeMap<>();

		addInternalError(I_0001, CODE_404, REQUESTED_RESOURCE_RESOURCE_NOT_FOUND, errors);
		// Only I0002, I0004 and I0011 carry a description; the other entries go through the
		// four-argument overload with a null description.
		addInternalError(I_0002, CODE_500, INTERNAL_SERVICE_ERROR, "An exception was caught while processing a message.", errors);
		addInternalError(I_0003, CODE_500, NOT_PERMITTED_TO_EXECUTE_OPERATION, errors);
		addInternalError(I_0004, CODE_500, ENCODING_IS_NOT_SUPPORTED, "The Character Encoding is not supported.", errors);
		addInternalError(I_0005, CODE_500, REQUEST_DESERIALIZATION_ERROR, errors);
		addInternalError(I_0006, CODE_500, REQUEST_SERIALIZATION_ERROR, errors);
		addInternalError(I_0007, CODE_500, RESPONSE_DESERIALIZATION_ERROR, errors);
		addInternalError(I_0008, CODE_500, RESPONSE_SERIALIZATION_ERROR, errors);
		addInternalError(I_0009, CODE_500, SERVICE_IS_OUT_OF_MEMORY, errors);
		addInternalError(I_0010, CODE_501, OPERATION_IS_NOT_IMPLEMENTED, errors);
		addInternalError(I_0011, CODE_503, SERVICE_COMMUNICATION_ERROR, "A failure to communicate with a service over interprocess communication API", errors);

		return errors;
	}

	/**
	 * Passes null as the description, so ErrorInfo receives no extra text for these codes.
	 */
	private static void addInternalError(String errorCode, int status, String messageTemplate, Map<String, ErrorInfo> errors) {
		addInternalError(errorCode, status, messageTemplate, null, errors);
	}

	private static void addInternalError(String errorCode, int status, String messageTemplate, String description, Map<String, ErrorInfo> errors) {
		errors.put(errorCode, new ErrorInfo(status, ErrorSeverity.ERROR, messageTemplate, description, ErrorOriginType.INTERNAL));
	}

	/**
	 * Reads the annotations from the runtime class of service, so a null service throws
	 * NullPointerException.
	 */
	static ServiceInfo addErrorCodesInfo(@Nonnull ServiceInfo serviceInfo, Object service) {
		return addErrorCodesInfo(serviceInfo, service.getClass());
	}

	/**
	 * The service class may carry both annotations. The Errors list is merged first and the single
	 * Error second, so if both define the same code, the single Error entry is kept. If neither
	 * annotation is found, serviceInfo comes back untouched, and an error-code map that was null
	 * stays null.
	 */
	static ServiceInfo addErrorCodesInfo(@Nonnull ServiceInfo serviceInfo, Class clazz) {
		Errors serviceErrorsAnn = AnnotationUtils.findAnnotation(clazz, Errors.class);
		com.dratetro.acs.bus.annotations.Error serviceErrorAnn = AnnotationUtils.findAnnotation(clazz, com.dratetro.acs.bus.annotations.Error.class);

		// Both helpers return the same ServiceInfo they receive, so the reassignment never swaps
		// in a different object.
		ServiceInfo newServiceInfo = addErrorCodes(serviceErrorsAnn, serviceInfo, ErrorOriginType.SERVICE);
		newServiceInfo = addErrorCode(serviceErrorAnn, newServiceInfo, ErrorOriginType.SERVICE);

		return newServiceInfo;
	}

	/**
	 * A null annotation means the class declares no error list, which makes the method a no-op.
	 */
	private static ServiceInfo addErrorCodes(Errors errorsAnn, ServiceInfo serviceInfo, ErrorOriginType origin) {
		if (errorsAnn == null) {
			return serviceInfo;
		}

		// If value() repeats a code, the later element replaces the earlier one in this map before
		// the merge.
		Map<String, ErrorInfo> errorCodes = new TreeMap<>();
		for (com.dratetro.acs.bus.annotations.Error error : errorsAnn.value()) {
			errorCodes.put(
					error.code(),
					new ErrorInfo(error.status(), error.severity(), error.messageTemplate(), error.description(), origin)
			);
		}
		putErrorCodes(serviceInfo, errorCodes);
		return serviceInfo;
	}

	/**
	 * Wraps the one annotation in a one-entry map so that it goes through the same merge path as
	 * the list.
	 */
	private static ServiceInfo addErrorCode(com.dratetro.acs.bus.annotations.Error errorAnn, ServiceInfo serviceInfo, ErrorOriginType origin) {
		if (errorAnn == null) {
			return serviceInfo;
		}

		Map<String, ErrorInfo> errorCodes = new TreeMap<>();
		errorCodes.put(
				errorAnn.code(),
				new ErrorInfo(errorAnn.status(), errorAnn.severity(), errorAnn.messageTemplate(), errorAnn.description(), origin)
		);
		putErrorCodes(serviceInfo, errorCodes);
		return serviceInfo;
	}

	/**
	 * The first call installs the given map. Later calls putAll into the current map, so for a
	 * code already present, the call that runs last wins.
	 */
	private static void putErrorCodes(ServiceInfo serviceInfo, Map<String, ErrorInfo> errorCodes) {
		// A null map here means no earlier call has added codes to this ServiceInfo.
		if (serviceInfo.getErrorCodes() == null) {
			serviceInfo.setErrorCodes(errorCodes);
		}
		else {
			serviceInfo.getErrorCodes().putAll(errorCodes);
		}
	}
}
