/*
 * Holds the statistics of one handled request: operation name, time, error flag and timeout flag.
 * The timeout flag is fixed at construction, while operation, time and error have setters and may
 * change after the event is built.
 */
package com.dratetro.acs.bus.events;

/**
 * Event posted for each handled request with its operation, duration and error flag.
 */
public class OperationStatisticsEvent {

    private String operation;
    private long time;
    private boolean error;
    private final boolean timeout;

    public OperationStatisticsEvent(String operation, long time, boolean error, boolean timeout) {
        this.operation = operation;
        this.time = time;
        this.error = error;
        this.timeout = timeout;
    }

    public String getOperation() {
        return operation;
    }

    public long getTime() {
        return time;
    }

    public boolean isError() {
        return error;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
