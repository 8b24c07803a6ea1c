/*
 * Checks that the static JsonSerializer.getDataSet works in a fresh JVM before any getInstance
 * call, by starting Child in a new java process on the same class path and comparing what it
 * prints.
 */
package com.dratetro.acs.bus.message.serializer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.acs.bus.message.data.DataSet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class JsonSerializerTest {

    @Test
    void dataSetParsesBeforeAnyInstanceIsCreated() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Child.class.getName());
        // Stderr is discarded so an unread pipe cannot block the child; only stdout is compared.
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process child = builder.start();
        // Reading to end of stream waits until the child closes its output, so waitFor afterwards
        // mainly confirms it exited.
        String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        assertEquals("b 3", output.trim());
    }

    /** Runs in a child JVM, where getInstance has not run yet. */
    static final class Child {
        public static void main(String[] args) throws Exception {
            DataSet dataSet = JsonSerializer.getDataSet("{\"a\":\"b\",\"n\":3}");
            // For this JSON it must print "b 3".
            System.out.println(dataSet.get("a").asText() + " " + dataSet.get("n").asInt());
        }
    }
}
