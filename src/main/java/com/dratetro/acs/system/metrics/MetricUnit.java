package com.dratetro.acs.system.metrics;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/** Unit of a reported metric, written as its name */
@JsonSerialize(using = MetricUnitSerializer.class)
@JsonDeserialize(using = MetricUnitDeserializer.class)
public enum MetricUnit {
    MILLISECONDS("Milliseconds"),
    COUNT_PER_SECOND("Count/Second"),
    COUNT("Count");

    private final String name;

    MetricUnit(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the unit with the given name, or null if none has it
     */
    public static MetricUnit fromString(String name) {
        for (MetricUnit unit : values()) {
            if (unit.name.equals(name)) {
                return unit;
            }
        }
        return null;
    }
}
