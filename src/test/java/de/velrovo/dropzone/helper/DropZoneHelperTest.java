/*
 * Checks that DropZoneHelper.unpack drops one outer brace pair around brace groups but leaves a
 * lone group such as {A} unchanged.
 */
package de.velrovo.dropzone.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DropZoneHelperTest {

    @Test
    void unpackRemovesOnlyTheListWrapping() {
        assertEquals("{A}{B}", DropZoneHelper.unpack("{{A}{B}}"));
        assertEquals("{A}", DropZoneHelper.unpack("{{A}}"));
        assertEquals("{A}", DropZoneHelper.unpack("{A}"));
    }
}
