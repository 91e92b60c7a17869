package de.velrovo.dropzone.ix;

/**
 * A wrapper around some ELO node attributes.
 */
class NodeInfo {
    public int objId = 0;
    public String desc = "";
    public int access = 0;

    /**
     * @return the trimmed value of the "Global=" line of the description, or null if there is none
     */
    public String getGlobal() {
        // \R matches any line break, so LF and CRLF both work. The first Global= line wins.
        String [] lines = desc.split("\\R");
        for (String line: lines) {
            if (line.startsWith("Global=")) {
                return line.substring(7).trim();
            }
        }
        return null;
    }
}
