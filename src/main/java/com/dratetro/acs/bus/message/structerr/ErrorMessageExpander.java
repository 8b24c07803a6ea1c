/*
 * Rewrites the errors carried by a message into fully qualified errors, using the error
 * definitions that a ServiceInfo registers. expandErrorCodes looks up each error with a bare local
 * code and builds a new BusError. Its code gets a namespace prefix and its text comes from the
 * MessageTemplateProcessor, filled with the error's own params. Its severity, status and origin
 * come from the registered definition and the service. Errors that are already expanded, have a
 * null code or are unregistered pass through unchanged. The processor must already hold every
 * template the definitions name, or the error is replaced by an internal service error.
 */
package com.dratetro.acs.bus.message.structerr;

import com.dratetro.acs.bus.error.BusError;
import com.dratetro.acs.bus.error.ErrorOrigin;
import com.dratetro.acs.bus.error.ErrorOriginType;
import com.dratetro.acs.bus.error.ErrorSet;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.service.info.ErrorInfo;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.utils.InternalErrorFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Utility class for error message expanding
 *
 */
public final class ErrorMessageExpander {

    private static final Logger LOG = LoggerFactory.getLogger(ErrorMessageExpander.class);

    private ErrorMessageExpander() {

    }

    /**
     * Matches any code containing at least one slash, such as "files/E1"; such codes count as
     * already expanded and are kept as they are.
     */
    private static final Pattern expandedPattern = Pattern.compile("(.*)/(.*)");

    private static final String AVID_ACS_NAMESPACE = "avid.acs";


    //*****************************************************************************************************************
    //*** Public methods
    //*****************************************************************************************************************

    /**
     * Convert error code to format "actor/localErrorCode" and Retrieve ErrorCode object from ServiceInfo
     *
     * @param messageTemplateProcessor the message processor
     * @param message            The message
     * @param serviceInfo        The serviceInfo containing the error definitions for any service
     * @return The expanded message
     */
    public static Message expandErrorCodes(MessageTemplateProcessor messageTemplateProcessor, Message message, ServiceInfo serviceInfo) {
        LOG.trace("Expanding errors in message [{}]. Using service info [{}]", message, serviceInfo);
        ErrorSet errors = message.errors();
        // A message without errors is returned untouched, as the same instance.
        if (!errors.hasErrors()) {
            return message;
        }
        ErrorSet newErrors = new ErrorSet();
        for (BusError error : errors) {
            // Errors with a null code are kept, not dropped, and are added to the new set
            // unchanged.
            if (error.getCode() == null) {
                LOG.warn("Invalid error message. Error code cannot be null: [{}]", message);
                newErrors.add(error);
                continue;
            }
            Matcher matcher = expandedPattern.matcher(error.getCode());
            if (matcher.matches()) {
                LOG.debug("Error [{}] with error code [{}] was already expanded.", error, error.getCode());
                newErrors.add(error);
                continue;
            }

            LOG.debug("Expanding error [{}]", error);
            // The lookup uses the bare code exactly as carried, so a code absent from the
            // service's registered definitions is kept unexpanded.
            ErrorInfo errorInfo = serviceInfo.getErrorCodes().get(error.getCode());
            if (errorInfo == null) {
                LOG.warn("Can't expand error code [{}]. It is not registered in service info", error.getCode());
                newErrors.add(error);
                continue;
            }

            BusError busError;
            // If building the error throws, for example because getParsedMessage finds no
            // registered template or gets mismatched parameters, the error is replaced by an
            // internal service error. That replacement keeps none of the original incident or
            // params.
            try {
                busError = new BusError(
                        getExpandedCode(error.getCode(), serviceInfo, errorInfo),
                        error.getIncident(),
                        getMessage(messageTemplateProcessor, error, errorInfo),
                        errorInfo.getSeverity(),
                        errorInfo.getStatus(),
                        error.getParams(),
                        error.getDetails(),
                        new ErrorOrigin(serviceInfo.getServiceType(), serviceInfo.getServiceRealm(), serviceInfo.getServiceVersion())
                );
            } catch (Exception e) {
                LOG.debug(e.getMessage(), e);
                busError = InternalErrorFactory.internalServiceError(String.format("Message template [%s] not found", errorInfo.getMessageTemplate()));
            }
            newErrors.add(busError);
        }
        // Replacements are gathered in a separate set and written back only after the loop has
        // finished iterating, so the loop never changes the set it walks.
        message.errors().clear();
        message.errors().addAll(newErrors);
        return message;
    }

    /**
     * Passes the definition's template and the error's own params to the processor. A null
     * template yields an empty string, while an unregistered template or params that don't match
     * the placeholders throw, and the caller catches that.
     */
    private static String getMessage(MessageTemplateProcessor messageTemplateProcessor, BusError error, ErrorInfo errorInfo) {
        String message = errorInfo.getMessageTemplate();
        return messageTemplateProcessor.getParsedMessage(message, error.getParams());
    }

    /**
     * Example: code "E1" whose definition has origin INTERNAL becomes the fixed namespace constant
     * followed by "/E1"; with any other origin and service type "files" it becomes "files/E1". A
     * null origin makes the equals call throw, which the caller's catch turns into an internal
     * service error.
     */
    private static String getExpandedCode(String code, ServiceInfo serviceInfo, ErrorInfo errorInfo) {
        String expandedCode;
        if (code.contains("/")) {
            expandedCode = code;
        } else {
            expandedCode = String.format(
                    "%s/%s",
                    errorInfo.getOrigin().equals(ErrorOriginType.INTERNAL) ? AVID_ACS_NAMESPACE : serviceInfo.getServiceType(),
                    code
            );
        }
        return expandedCode;
    }


}
