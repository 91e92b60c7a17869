/*
 * Loads groups into the shared GroupInfo.GI from keys numbered by group index and checks the text
 * it writes back.
 */
package de.velrovo.dropzone.groups;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GroupInfoTest {

    @Test
    void initSkipsIncompleteGroupsAndSerializeWritesTheRest() {
        Map<String, String> config = new HashMap<>();
        config.put("G0", "Customers");
        config.put("S0", "select a¶from b");
        config.put("F0", "{0}|{1}");
        config.put("T0", "No,Name");
        config.put("D0", "jdbc:h2:mem:x");
        config.put("C0", "3");
        config.put("I0", "5");
        config.put("G1", "Broken");
        config.put("C1", "x");
        GroupInfo.GI.init(config);
        assertEquals(1, GroupInfo.GI.getGroups().size());
        assertEquals("G0=Customers\r\nS0=select a¶from b\r\nF0={0}|{1}\r\nT0=No,Name\r\n"
                + "D0=jdbc:h2:mem:x\r\nC0=3\r\nI0=5\r\n", GroupInfo.GI.serialize());
    }
}
