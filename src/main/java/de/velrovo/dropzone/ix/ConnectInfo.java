/*
 * Holds the archive, login name and language returned by getInfo.
 */
package de.velrovo.dropzone.ix;

public class ConnectInfo {
    public String archiveName;
    public String loginName;
    public String language;
}
