/*
 * Unchecked exception carrying one or more BusError values. Its message is the single error's
 * text, or for a list, each error's text joined by newlines.
 */
package com.dratetro.acs.bus.service;

import com.dratetro.acs.bus.error.BusError;
import com.dratetro.acs.bus.error.Level;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class ServiceException extends RuntimeException {
    private final ArrayList<BusError> errorList;

    public ServiceException(@Nonnull BusError error) {
        super(error.toString());
        errorList = new ArrayList<>();
        errorList.add(error);
    }

    public ServiceException(@Nonnull List<BusError> errorList) {
        super(listToString(errorList));
        // The list is copied, so later changes to the caller's list don't reach this exception.
        this.errorList = new ArrayList<>(errorList);
    }

    public ServiceException(@Nonnull BusError error, @Nonnull Throwable e) {
        super(error.toString(), e);
        errorList = new ArrayList<>();
        errorList.add(error);
    }

    @Deprecated
    public ServiceException(@Nonnull Level level, @Nonnull String code, @Nonnull String details) {
        this(new BusError(level, code, details));
    }

    @Deprecated
    public ServiceException(@Nonnull Level level, @Nonnull String code, @Nonnull String details, @Nonnull Throwable e) {
        this(new BusError(level, code, details), e);
    }

    public boolean hasBusAccessError() {
        // This is false only when an empty list was passed to the list constructor.
        return !errorList.isEmpty();
    }

    public List<BusError> getBusAccessErrors() {
        return this.errorList;
    }


    /**
     * Errors "A" and "B" give "A\nB": a newline is appended after each error, then the final one
     * is removed. An empty list gives an empty string.
     */
    private static synchronized String listToString(List<BusError> errorList) {
        StringBuilder errorMsgs = new StringBuilder();

        for (BusError error : errorList) {
            errorMsgs.append(error.toString()).append("\n");
        }

        if (errorMsgs.length() > 0) {
            errorMsgs.delete(errorMsgs.length() - 1, errorMsgs.length());
        }

        return errorMsgs.toString();
    }
}
