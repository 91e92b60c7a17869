/*
 * Holds one table row as a fixed id and value plus a name that, unlike them, can be replaced after
 * construction through setName; no value is checked or converted.
 */
package de.velrovo.dropzone.groups;

/**
 * One row of the result table in the group configuration dialog.
 */
public class ResultTableModel {

    private final int id;
    private String name;
    private final String value;

    public ResultTableModel(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
