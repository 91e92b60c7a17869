package de.velrovo.dropzone.helper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class tries to determine a valid date from a simple string.
 */
public class DateParser {
    private static final Logger log = LogManager.getLogger(DateParser.class.getName());
    private final Map<String, Integer> longMonthMap = new HashMap<>();
    private final Map<String, Integer> monthMap = new HashMap<>();
    /**
     * Shared by all instances and set through setLocalDateFormat. It decides the field order of
     * non-ISO input and of the non-ISO output.
     */
    private static LocalDateFormat localDateFormat = LocalDateFormat.DMY;

    /**
     * Initialize the local settings. The caller should have taken both values from the settings. The local value
     * has precedence.
     * @param globalConfig The global configuration text, i.e. ini.config
     * @param localConfig The local configuration text, i.e. LocalDateFormat
     */
    public static void setLocalDateFormat(String globalConfig, String localConfig)
    {
        // The local value wins. Null or empty falls through to the global value, then to DMY. The
        // switch is case-sensitive, so unknown text, including lowercase "mdy", ends as DMY.
        String ldf = localConfig;
        if (ldf == null || ldf.isEmpty()) {
            ldf = globalConfig;
            if (ldf == null || ldf.isEmpty())
                ldf = "DMY";
        }
        switch (ldf) {
            case "MDY": localDateFormat = LocalDateFormat.MDY;
                        break;
            case "YMD": localDateFormat = LocalDateFormat.YMD;
                        break;
            default:
                localDateFormat = LocalDateFormat.DMY;
                if (!ldf.equals("DMY"))
                    log.warn("Invaild local date format ignored, set to DMY - was {}", ldf);
        }
    }

    /**
     * Initialize the month maps
     */
    public DateParser()
    {
        // These are replaced before the short names. For example, "červenec" (7) contains the
        // short June name "červen" and would otherwise become 6.
        add(longMonthMap,1,"leden","styczeń","enero","gennaio","ianuarie");
        add(longMonthMap,3,"březen","marzec","március","maart");
        add(longMonthMap,4,"duben","kwiecień","abril","április");
        add(longMonthMap,7,"červenec","lipiec","luglio","lulie");
        add(longMonthMap,12,"prosinec","grudzień","diciembre","dicembre");
        // Short keys are found anywhere in the text by indexOf, so "dez" also matches inside
        // "dezember".
        add(monthMap,1,"jan");
        add(monthMap,2,"feb","fev","fév","únor","luty");
        add(monthMap,3,"mär","mar");
        add(monthMap,4,"apr","avr");
        add(monthMap,5,"mai","květen","maj","máj","mayo","maggio","mei");
        add(monthMap,6,"jun","juin","červen","czerwiec","jún","giugno","iunie");
        add(monthMap,7,"jul","juil","júl");
        add(monthMap,8,"aug","aout","août","srpen","sierpień","agosto");
        add(monthMap,9,"sep","září","wrzesień","szeptember","settembre");
        add(monthMap,10,"okt","oct","říjen","październik","ottobre");
        add(monthMap,11,"nov","listopad","noiembrie");
        add(monthMap,12,"dec","déc","dez");
    }

    protected Map<String, Integer> getMonthMap(boolean getLongMap) {
        if (getLongMap)
            return longMonthMap;
        return monthMap;
    }

    /**
     * Helper function, add all month names for one month to the map
     * @param monthMap the mothMap to add to
     * @param month the month value of this name
     * @param names variable number of translated month names
     */
    private void add(Map<String, Integer> monthMap, int month, String... names) {
        for (String name : names) {
            monthMap.put(name, month);
        }
    }

    /**
     * Attempts to parse a string into a normalized date format.
     * Month names are replaced by their numbers, then the string is split into three numbers.
     * If the first number is greater than 31, it is taken as the year.
     * An optional suffix "#n" adds n days to the date.
     * @param tileText The text string to parse
     * @param asIsoDate If true, return the date as yyyymmdd, otherwise in the local date format
     * @return The formatted date or an empty string
     */
    public String parse(String tileText, boolean asIsoDate)
    {
        int deltaDays = 0;
        // Only a '#' after the first character starts the day offset. "12.03.2022#-1" gives
        // deltaDays -1 and a blank suffix gives 0. A non-numeric suffix makes parseInt throw
        // NumberFormatException.
        int deltaMarkerPos = tileText.indexOf('#');
        if (deltaMarkerPos > 0) {
            String delta = tileText.substring(deltaMarkerPos + 1);
            tileText = tileText.substring(0, deltaMarkerPos);
            if (!delta.isBlank())
                deltaDays = Integer.parseInt(delta);
        }
        int run1, run2, run3;
        // Eight or fourteen digits: characters 0-3 are the year, 4-5 the month and 6-7 the day.
        // Any further digits are ignored.
        if (isIsoDate(tileText)){
            run1 = Integer.parseInt(tileText.substring(6, 8));
            run2 = Integer.parseInt(tileText.substring(4, 6));
            run3 = Integer.parseInt(tileText.substring(0, 4));
        } else {
            // - Convert month names to numeric
            String mtext = replaceMonthText(longMonthMap, tileText.toLowerCase(Locale.ROOT));
            // Each pass replaces at most one name. The long map must run first, see the
            // constructor.
            mtext = replaceMonthText(monthMap, mtext.toLowerCase(Locale.ROOT));
            // - parse remaining string
            DigitsRun dr = new DigitsRun(mtext);
            // A missing number comes back as -1, which buildDate rejects. Text with fewer than
            // three numbers therefore gives an empty string.
            run1 = dr.next();
            run2 = dr.next();
            run3 = dr.next();
        }
        String result;
        // No day exceeds 31, so a larger first number is a year and the order is year, month, day
        // whatever the local format. In DMY, "2022-03-15" gives 15.03.2022.
        if (run1 > 31) {
            //YYYYMMDD
            result = buildDate(run1, run2, run3, asIsoDate, deltaDays);
        } else if (isIsoDate(tileText) || localDateFormat == LocalDateFormat.DMY) {
            // ISO input was unpacked as day, month, year above, so it takes this branch regardless
            // of the local format.
            result = buildDate(run3, run2, run1, asIsoDate, deltaDays);
        } else if (localDateFormat == LocalDateFormat.MDY) {
            // The first number is the month and the second the day. "03/15/22" gives 03.15.2022.
            result = buildDate(run3, run1, run2, asIsoDate, deltaDays);
        } else {
            result = buildDate(run1, run2, run3, asIsoDate, deltaDays);
        }
        log.debug("Date " + tileText + " parsed to " + result);
        return result;
    }

    /**
     * Determine if the tile text looks like an ISO date. This is done by examining the length and content.
     * @param tileText The text to analyze
     * @return true if text is recognized as ISO date, false otherwise.
     */
    protected boolean isIsoDate(String tileText) {
        if (tileText.length() != 8 && tileText.length() != 14)
            return false;
        for (char c : tileText.toCharArray()) {
            if (c < '0' || c > '9')
                return false;
        }
        return true;
    }

    /**
     * Combines three numeric parts to a date string, if the result is vaild.
     * If asIsoDate is false, use this pattern to compose the date string:
     * <ul>
     *     <li>DMY: dd.mm.yyyy
     *     <li>MDY: mm.dd.yyyy
     *     <li>YMD: yyyy.mm.dd
     * </ul>
     * @param y First number
     * @param m Second number
     * @param d Third number
     * @param asIsoDate Compose the date as yyyymmdd
     * @param deltaDays days added or subtracted to the composed date
     * @return The assembled date string
     */
    private String buildDate(int y, int m, int d, boolean asIsoDate, int deltaDays)
    {
        //Step one - make sure that y is a 4-number year (y1900+)
        if (y < 100 && y >= 40) {
            //two-digit years 40 .. 99 are taken as 19xx
            y += 1900;
        } else if (y < 40 && y >= 0) {
            //From 00 .. 39 assume 20xx
            y += 2000;
        } else if (y < 0 || (y >= 100 && y < 1900) || y > 2100) {
            //This is definitely not a date
            return "";
        }
        if ((m < 1) || (m > 12)) {
            return "";
        }
        // Only the range 1..31 is checked here, not the length of the month.
        if ((d < 1) || (d > 31)) {
            return "";
        }
        //Check if we need to add / subtract days
        if (deltaDays != 0) {
            // Calendar months are 0-based, hence m - 1 and + 1. The lenient default Calendar
            // carries overflow: 28.02.2022 with deltaDays 1 becomes 01.03.2022.
            Calendar c = Calendar.getInstance();
            c.set(y, m - 1, d);
            c.add(Calendar.DATE, deltaDays);
            y = c.get(Calendar.YEAR);
            m = c.get(Calendar.MONTH) + 1;
            d = c.get(Calendar.DATE);
        }
        //Step three: The values are valid, format them
        if (asIsoDate)
            return String.format("%04d%02d%02d", y, m, d);
        switch (localDateFormat) {
            case MDY: return String.format("%02d.%02d.%04d", m, d, y);
            case YMD: return String.format("%04d.%02d.%02d", y, m, d);
            case DMY: return String.format("%02d.%02d.%04d", d, m, y);
            // Not reached with the three current constants.
            default: return "";
        }
    }

    /**
     * Replaces month string with a simple number
     * @param months The month map
     * @param text The text to search the month name in
     * @return the updated text
     */
    private String replaceMonthText(Map<String, Integer> months, String text)
    {
        // HashMap order is unspecified, so when two keys occur in the text it is not fixed which
        // one is replaced. The loop stops after the first key found.
        for (Map.Entry<String, Integer> month : months.entrySet()) {
            int pos = text.indexOf(month.getKey());
            if (pos < 0)
                continue;
            //Is this really a valid month string?
            int end = findNextPartPos(text, pos);
            // The replacement spans up to the next character below 'A': "15. märz 2022" becomes
            // "15.  3  2022". A name running to the end of the text gives -1 and stays unchanged,
            // as in "15 mar".
            if (end > pos)
                text = text.substring(0, pos) + " "+month.getValue() + " " + text.substring(end);
            break;
        }
        return text;
    }

    /**
     * Characters below 'A' are digits, spaces and ASCII punctuation. Letters, including accented
     * ones, continue the word. Returns -1 when the word reaches the end of the text.
     */
    private int findNextPartPos(String text, int begin) {
        for (int i=begin+1; i<text.length(); ++i) {
            char c = text.charAt(i);
            if (c < 'A')
                return i;
        }
        return -1;
    }

    /**
     * Reads consecutive digit groups left to right and skips separators of any kind.
     */
    static class DigitsRun {
        private final String text;
        private int pos;

        DigitsRun(String text)
        {
            this.text = text;
            pos = 0;
        }

        /**
         * Parse a series of digits and extract one integer value out of it.
         * The series stops on the first non-digit or if end of string is reached.
         * @return -1 if no more digits are found, otherwise the numeric value.
         */
        int next()
        {
            // Stays -1 when no digit is left, so every later call also returns -1.
            int result = -1;
            // Look for first digit
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (Character.isDigit(c)) {
                    result = c - '0';
                    ++pos;
                    break;
                }
                ++pos;
            }
            //continue reading digits
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (Character.isDigit(c)) {
                    result = (result * 10) + (c - '0');
                    ++pos;
                } else {
                    break;
                }
            }
            return result;
        }
    }
}
