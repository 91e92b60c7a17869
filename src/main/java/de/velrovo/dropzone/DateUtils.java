package de.velrovo.dropzone;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateUtils {
  private static final Logger log = LogManager.getLogger(DateUtils.class.getName());

  public static void init() {/* Nothing to do.*/
  }

  /** Format the date with system default format including time.
   * 
   * @param date
   * @return 
   */
  public static String toString(Date date) {
    // Formats use the default locale, so output differs between machines.
    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    return df.format(date);
  }

  /** Format the date with system default date format whithout time.
   * 
   * @param date
   * @return 
   */
  public static String toStringNoTime(Date date) {
    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
    return df.format(date);
  }

  /** Format the time with system default time format.
   * 
   * @param date
   * @return 
   */
  public static String toTime(Date date) {
    DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    return df.format(date);
  }

  /**
   * Tries ISO digits, then date-time, then date-only formats; returns null when none of them
   * parse.
   */
  public static Date fromString(String text) {
    DateFormat df;
    if (isIsoDate(text)) {
      // A 14-digit value parses by its first eight digits only; the time part is ignored.
      df = new SimpleDateFormat("yyyyMMdd");
    } else {
      df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    }
    try {
      return df.parse(text);
    } catch (ParseException ex) {
      // Negative entries select the English locale.
      int[] formats = {DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL, -DateFormat.MEDIUM};
      for (int format : formats) {
        if (format < 0) {
          df = DateFormat.getDateInstance(- format, Locale.ENGLISH);
        } else {
          df = DateFormat.getDateInstance(format);
        }
        try {
          return df.parse(text);
        } catch (ParseException par) {
          log.debug(par.getMessage());
        }
      }
      
    }

    return null;
  }

  /** Format the date as short ISO8601 date (YYYYMMDD).
   *
   * @param date
   * @return
   */
  public static String toIsoString(Date date) {
    // null yields an empty string instead of an exception.
    if (date == null) {
      return "";
    }
    DateFormat df = new SimpleDateFormat("yyyyMMdd");
    return df.format(date);
  }

  /** Determines if a given date is a short (YYYYMMDD) or long (YYYYMMDDhhmmss) ISO date.
   * 
   * @param date
   * @return 
   */
  public static boolean isIsoDate(String date) {
    // Only length (8 or 14) and digits are checked, not month or day ranges.
    if (date == null || date.length() != 8 && date.length() != 14) {
      return false;
    }
    for (int i = 0; i < date.length(); i++) {
      char c = date.charAt(i);
      if (c < '0' || c > '9') {
        return false;
      }
    }
    return true;
  }

  /** Determines if a given date is a real ISO date (YYYY-MM-DD).
   * 
   * @param date
   * @return 
   */
  public static boolean isRealIsoDate(String date) {
    if (date == null || date.length() != 10) {
      return false;
    }
    for (int i = 0; i < date.length(); i++) {
      char c = date.charAt(i);
      // Positions 4 and 7 must be hyphens; calendar validity is not checked.
      if (i == 4 || i == 7) {
        if (c != '-') {
          return false;
        }
      } else if (c < '0' || c > '9') {
        return false;
      }
    }
    return true;
  }

  /** Convert some date to a short ISO 8601 representation.
   * 
   * @param normalDate
   * @return 
   */
  public static String toIsoString(String normalDate) {
    if (isIsoDate(normalDate)) {
      // The long form is cut to its first eight digits, dropping the time.
      return normalDate.substring(0, 8);
    }
    if (isRealIsoDate(normalDate)) {
      // Drops the hyphens: "YYYY-MM-DD" becomes "YYYYMMDD".
      return normalDate.substring(0, 4) + normalDate.substring(5, 7) + normalDate.substring(8, 10);
    }
    // Unparsable text gives null here, so the result is "".
    Date date = fromString(normalDate);
    return toIsoString(date);
  }
}
