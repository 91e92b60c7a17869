/*
 * Checks IndexLine.hasValidLength with minLength 2 and maxLength 4, where lengths 2 to 4 pass and
 * 1 or 5 fail. Empty text passes while the line is optional.
 */
package de.velrovo.dropzone.ix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IndexLineTest {

    @Test
    void lengthRulesOfOptionalAndRequiredLines() {
        IndexLine line = new IndexLine(1);
        line.minLength = 2;
        line.maxLength = 4;
        assertTrue(line.hasValidLength(""));
        assertFalse(line.hasValidLength("a"));
        assertTrue(line.hasValidLength("abcd"));
        assertFalse(line.hasValidLength("abcde"));
        line.keyFlags = IndexLine.INPUT_REQUIRED;
        // Once keyFlags holds INPUT_REQUIRED, null no longer passes.
        assertFalse(line.hasValidLength(null));
        assertTrue(line.hasValidLength("ab"));
    }
}
