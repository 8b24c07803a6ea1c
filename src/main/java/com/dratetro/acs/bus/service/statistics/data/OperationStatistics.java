/*
 * Accumulates statistics for one operation: how many times it ran, the timing totals and extremes
 * held in a TimingStatistics, and a count per error code. addStatistic raises the count and passes
 * the duration to the timing object. addOperationStatistics merges another record by summing
 * counts, merging timing and adding error counts. Jackson builds instances through the annotated
 * constructor, and getTiming reports timing as null while count is zero.
 */
package com.dratetro.acs.bus.service.statistics.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class OperationStatistics {
    @JsonProperty
    private int count = 0;

    @JsonProperty
    private TimingStatistics timing = new TimingStatistics(0, Long.MAX_VALUE, Long.MIN_VALUE);

    @JsonProperty
    private final Map<String, Integer> errors;

    public OperationStatistics() {
        // The default map is a ConcurrentHashMap, so passing a null error code to addError or
        // getErrorCount throws NullPointerException, because that map rejects null keys.
        this(0, new TimingStatistics(0, Long.MAX_VALUE, Long.MIN_VALUE), new ConcurrentHashMap<>());
    }

    @JsonCreator
    public OperationStatistics(@JsonProperty("count") int count,
                               @JsonProperty("timing") TimingStatistics timing,
                               @JsonProperty("errors") Map<String, Integer> errors) {
        this.count = count;
        // getTiming writes null while count is 0, so a null timing from JSON becomes a fresh one.
        this.timing = timing != null ? timing : new TimingStatistics(0, Long.MAX_VALUE, Long.MIN_VALUE);
        this.errors = errors != null ? errors : new HashMap<>();
    }

    public int getCount() {
        return count;
    }

    @Nullable
    public TimingStatistics getTiming() {
        // Before anything is recorded the timing holds only its starting extremes, so null is
        // returned instead; for example, count 0 gives null, and after addStatistic(40) the timing
        // shows total 40, minimum 40 and maximum 40.
        return count == 0 ? null : timing;
    }

    public int getErrorCount(final String error) {
        if (!errors.containsKey(error)) {
            return 0;
        }
        return errors.get(error);
    }

    public void addStatistic(final long milliseconds) {
        count++;
        timing.addTime(milliseconds);
    }

    public void addError(final String errorCode) {
        incrementError(errorCode, 1);
    }

    /**
     * Stores amount for a new code and otherwise adds it to the stored count; for example,
     * {timeout=2} with ("timeout", 3) becomes {timeout=5}.
     */
    private void incrementError(final String errorCode, final int amount) {
        if (!errors.containsKey(errorCode)) {
            errors.put(errorCode, amount);
            return;
        }
        errors.put(errorCode, errors.get(errorCode) +amount);
    }

    public void addOperationStatistics(OperationStatistics operationStatistics) {
        this.count += operationStatistics.getCount();
        // An empty record's getTiming is null, which addTimingStatistics ignores, so that record's
        // starting extremes never reach this timing.
        timing.addTimingStatistics(operationStatistics.getTiming());

        // Reads the other record's map directly and adds each code's count to this record through
        // incrementError.
        for (Map.Entry<String, Integer> entry : operationStatistics.errors.entrySet()) {
            incrementError(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OperationStatistics that = (OperationStatistics) o;

        if (count != that.count) return false;
        // Equality uses the raw timing field rather than getTiming, so timing is compared even
        // when count is zero.
        if (timing != null ? !timing.equals(that.timing) : that.timing != null) return false;
        return errors != null ? errors.equals(that.errors) : that.errors == null;
    }

    @Override
    public int hashCode() {
        int result = count;
        result = 31 * result + (timing != null ? timing.hashCode() : 0);
        result = 31 * result + (errors != null ? errors.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "OperationStatistics{" +
                "count=" + count +
                ", timing=" + timing +
                ", errors=" + errors +
                '}';
    }
}
