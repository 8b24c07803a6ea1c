/*
 * Holds a running total, minimum and maximum of durations together with a unit, and folds in
 * single durations or whole other records. addTime takes one duration, and addTimingStatistics
 * takes another record's total and extremes and skips null. The three-argument constructor sets
 * the unit to MetricUnit.MILLISECONDS, while the Jackson creator takes the unit from JSON.
 */
package com.dratetro.acs.bus.service.statistics.data;

import com.dratetro.acs.system.metrics.MetricUnit;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TimingStatistics {
    @JsonProperty
    private long total;
    @JsonProperty
    private long maximum;
    @JsonProperty
    private long minimum;
    @JsonProperty
    public MetricUnit unit;

    /**
     * Arguments come in the order total, minimum, maximum, which differs from the field order and
     * from the toString order.
     */
    public TimingStatistics(final long total,
                            final long minimum,
                            final long maximum) {
        this(total, minimum, maximum, MetricUnit.MILLISECONDS);
    }
    
    @JsonCreator
    public TimingStatistics(@JsonProperty("total") final long total,
                            @JsonProperty("minimum") final long minimum,
                            @JsonProperty("maximum") final long maximum,
                            @JsonProperty("unit") final MetricUnit unit) {
        this.total = total;
        this.minimum = minimum;
        this.maximum = maximum;
        this.unit = unit;
    }

    public long getTotal() {
        return total;
    }

    public long getMinimum() {
        return minimum;
    }

    public long getMaximum() {
        return maximum;
    }

    public MetricUnit getUnit() {
        return unit;
    }

    /**
     * Each duration adds to total and can widen either extreme; starting from minimum
     * Long.MAX_VALUE and maximum Long.MIN_VALUE, addTime(40) then addTime(25) gives total 65,
     * minimum 25 and maximum 40.
     */
    public void addTime(long duration) {
        this.total += duration;
        if (duration < minimum) {
            minimum = duration;
        }
        if (duration > maximum) {
            maximum = duration;
        }
    }

    /**
     * For example, total 100, minimum 10, maximum 60 merged with total 50, minimum 5, maximum 45
     * gives total 150, minimum 5 and maximum 60; this record's unit stays as it was.
     */
    public void addTimingStatistics(final TimingStatistics timingStatistics) {
        if (timingStatistics == null) {
            return;
        }
        this.total += timingStatistics.getTotal();
        if (timingStatistics.getMinimum() < this.minimum) {
            this.minimum = timingStatistics.getMinimum();
        }
        if (timingStatistics.getMaximum() > this.maximum) {
            this.maximum = timingStatistics.getMaximum();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimingStatistics that = (TimingStatistics) o;

        if (total != that.total) return false;
        if (maximum != that.maximum) return false;
        if (minimum != that.minimum) return false;
        return unit == that.unit;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XORing its high and low 32 bits and then combined with
        // factor 31, over the same fields that equals compares.
        int result = (int) (total ^ (total >>> 32));
        result = 31 * result + (int) (maximum ^ (maximum >>> 32));
        result = 31 * result + (int) (minimum ^ (minimum >>> 32));
        result = 31 * result + (unit != null ? unit.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TimingStatistics{" +
                "total=" + total +
                ", maximum=" + maximum +
                ", minimum=" + minimum +
                ", unit=" + unit +
                '}';
    }
}
