/*
 * Stand-in for JACOB's com.jacob.com.Variant: the result of a call on a COM
 * stand-in, converted on request.
 */
package com.jacob.com;

import java.util.Date;

public class Variant {

    private final Object value;

    public Variant(Object value) {
        this.value = value;
    }

    public Object toJavaObject() {
        return value;
    }

    public int getInt() {
        if (value instanceof Boolean) {
            return (Boolean) value ? -1 : 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(value.toString().trim());
    }

    public String getString() {
        return value == null ? "" : value.toString();
    }

    /** the value as OLE date: days since 1899-12-30 */
    public double getDate() {
        if (value instanceof Date) {
            return DateUtilities.convertDateToWindowsTime((Date) value);
        }
        return ((Number) value).doubleValue();
    }

    public Dispatch toDispatch() {
        return value instanceof Dispatch ? (Dispatch) value : new Dispatch(value);
    }

    @Override
    public String toString() {
        return value == null ? "null" : value.toString();
    }
}
