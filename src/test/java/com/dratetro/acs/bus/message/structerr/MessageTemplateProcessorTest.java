/*
 * Checks that MessageTemplateProcessor fills the %{name} placeholders of a registered template
 * from a map by name, using the same value for each repeat of a name.
 */
package com.dratetro.acs.bus.message.structerr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MessageTemplateProcessorTest {

    @Test
    void parametersAreMatchedByName() {
        MessageTemplateProcessor processor = new MessageTemplateProcessor();
        processor.addMessageTemplate("%{a} is not %{a}");
        processor.addMessageTemplate("Disk %{name} full");

        assertEquals("x is not x", processor.getParsedMessage("%{a} is not %{a}", Map.of("a", "x")));
        assertEquals("Disk C full", processor.getParsedMessage("Disk %{name} full", Map.of("name", "C")));
        // The map has no entry for name, which must raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> processor.getParsedMessage("Disk %{name} full", Map.of("disk", "C")));
    }
}
