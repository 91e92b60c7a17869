/*
 * Checks DateParser under its configurable date orders. parse returns dot-separated text in the
 * local order, or compact yyyyMMdd when its second argument is true, and an empty string when it
 * finds no valid date.
 */
package de.velrovo.dropzone.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DateParserTest {

    private final DateParser parser = new DateParser();

    /**
     * The format is static state, so it is reset with nulls after each test to keep the next test
     * on the default day-first order.
     */
    @AfterEach
    void resetFormat() {
        DateParser.setLocalDateFormat(null, null);
    }

    @Test
    void defaultDmyReadsLocalIsoAndYearFirstDates() {
        // The two-digit year 22 becomes 2022, and single-digit day and month are zero-padded.
        assertEquals("01.02.2022", parser.parse("1.2.22", false));
        assertEquals("20220201", parser.parse("01.02.2022", true));
        // Eight digits, like dashed ISO text, are read year first.
        assertEquals("02.01.2022", parser.parse("20220102", false));
        assertEquals("02.01.2022", parser.parse("2022-01-02", false));
        assertEquals("15.03.1999", parser.parse("15. März 1999", false));
        // The "#2" suffix adds two days, turning 01.02 into 03.02.
        assertEquals("03.02.2022", parser.parse("01.02.2022#2", false));
    }

    @Test
    void monthFirstOrderAppliesOnlyToLocalInput() {
        DateParser.setLocalDateFormat("MDY", null);
        // "2.1.22" is read month first as February 1, shown month first as 02.01.2022; year-first
        // inputs are unaffected.
        assertEquals("02.01.2022", parser.parse("2.1.22", false));
        assertEquals("20220201", parser.parse("2.1.2022", true));
        assertEquals("20220102", parser.parse("20220102", true));
        assertEquals("20220102", parser.parse("2022-01-02", true));
    }

    @Test
    void yearFirstOrderReadsTwoDigitYears() {
        // With YMD as the second setting, "22.01.02" is read year first and written as 2022.01.02.
        DateParser.setLocalDateFormat("DMY", "YMD");
        assertEquals("2022.01.02", parser.parse("22.01.02", false));
        assertEquals("20220102", parser.parse("20220102", true));
    }

    @Test
    void invalidDatesGiveEmptyText() {
        // An impossible day and month, the year 1234, plain text and a date without a year all
        // yield empty text.
        assertEquals("", parser.parse("32.13.2022", false));
        assertEquals("", parser.parse("01.02.1234", false));
        assertEquals("", parser.parse("no date", false));
        assertEquals("", parser.parse("1.2", false));
    }
}
