package com.dratetro.acs.metrics;

/** Represents a metric to gather data */
public interface Metric {
}
