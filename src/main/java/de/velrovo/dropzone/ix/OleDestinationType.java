/*
 * Assigns each destination kind a fixed integer code, returned by getValue.
 */
package de.velrovo.dropzone.ix;

public enum OleDestinationType {
    ARCHIVE(0),
    SEARCH(-3),
    INTRAY(-1);
    private final int value;
    OleDestinationType(int value) { this.value = value;}
    public int getValue() { return value; }
}
