/*
 * Checks that OperationStatistics written and read back through Jackson before anything was
 * recorded still merge correctly: one value of 40 added to one instance and merged into another
 * gives a total and minimum of 40.
 */
package com.dratetro.acs.bus.service.statistics.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class OperationStatisticsTest {

    @Test
    void statisticsWithoutCallsReadBackFromJsonStillCount() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        OperationStatistics read = mapper.readValue(mapper.writeValueAsString(new OperationStatistics()), OperationStatistics.class);
        OperationStatistics other = mapper.readValue(mapper.writeValueAsString(new OperationStatistics()), OperationStatistics.class);

        read.addStatistic(40);
        other.addOperationStatistics(read);

        assertEquals(40, other.getTiming().getTotal());
        assertEquals(40, other.getTiming().getMinimum());
    }
}
