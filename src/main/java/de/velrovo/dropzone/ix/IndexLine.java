/*
 * Describes one index field and its input rules; setHidden marks a field as hidden by setting its
 * names to "?".
 */
package de.velrovo.dropzone.ix;

public class IndexLine {
    public final int line;
    /**
     * Bit in keyFlags that makes the field mandatory.
     */
    public static final int INPUT_REQUIRED = 0x0200;
    public String groupName;
    public String displayName;
    public int keyFlags;
    public int minLength;
    public int maxLength;
    public int lineType;

    /**
     * @param line The line number
     */
    public IndexLine (int line) {
        this.line = line;
    }

    public void setHidden() {
        groupName = "?";
        displayName = "?";
        keyFlags = 0;
        minLength = 0;
        maxLength = 0;
    }

    public boolean isHidden() {
        return groupName.equals("?");
    }

    /**
     * Empty text fails only when INPUT_REQUIRED is set. E.g. minLength 3 and maxLength 10: "" is
     * valid unless required, "ab" fails, and 11 characters fail. A maxLength of 0 means no upper
     * limit.
     */
    public boolean hasValidLength(String text) {
        int len = text == null ? 0: text.length();
        if ((keyFlags & INPUT_REQUIRED) != 0) {
            if (len == 0 || len < minLength)
                return false;
        } else if (len > 0 && len < minLength)
            return false;
        if (maxLength != 0 && len > maxLength)
            return false;
        return true;
    }
}
