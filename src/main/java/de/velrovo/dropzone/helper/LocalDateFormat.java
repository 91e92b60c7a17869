package de.velrovo.dropzone.helper;

/**
 * Order of day, month and year in date strings like 01/02/2022.
 */
public enum LocalDateFormat {
    /** Use Day Month Year, this is the default mode */
    DMY,
    /** Use Month Day Year, this is used in the US and surroundings */
    MDY,
    /** Use Year Month Day, this is used e.g. in Asia and surroundings */
    YMD}
