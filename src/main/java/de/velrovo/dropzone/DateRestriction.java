package de.velrovo.dropzone;

/** Enumeration lists the possible restrictions based on object valid date.
 * 
 */
public enum DateRestriction {
  /**
   * Restriction spans ordered from none up to three years.
   */
  UNLIMITED, 
  ONE_WEEK, 
  ONE_MONTH, 
  ONE_QUARTER, 
  ONE_YEAR, 
  THREE_YEARS
}
