package de.velrovo.dropzone;

import java.security.InvalidParameterException;

/**
 * A Placeholder who has a key name followed by optional substring specification, 
 * followed by optional modifiers.
 * <p>Example: keyword(2,3|LUT?) is made of
 * <ul>
 * <li>keyword: the key name</li>
 * <li>2,3: the substring specification of two parameters (start and length). The start
 * is counted from 1.</li>
 * <li>LUT?: the modifier with L for "to lower case", U for "to upper case", T for "trim" (no leading
 * and trailing white space and so on), E for "take from end instead of start" and optional ? for
 * "mark as query placeholder".</li>
 * </ul>
 * So: the full syntax is <b>keyname</b><code>(</code><b>start</b><code>,</code><b>length</b><code>|</code><b>modifiers</b><code>)</code>
 * but its normally used only with a start parameter (direct keyword(n)) or as
 * modifier only (keyword(|modifiers)).
 * 
 */
public class Placeholder {
    String keyName = "";
    boolean hasSubstring = false;
    // modifiers:
    boolean withTrim = false;
    boolean toUpper = false;
    boolean toLower = false;
    boolean withQuery = false;
    int substringStart = 0;
    int substringLength = -1;
    private boolean fromEnd;

    /**
     * Constructor, parse the key description.
     * @param keyAsString the full key string as described above, f.i. <code>KeyEntry(1,1|TL)</code> or short <code>KeyEntry(|T)</code>
     */
    public Placeholder(String keyAsString) {
        // A '(' at index 0 is not treated as a bracket, so the whole string becomes the name. Text
        // after ')' is ignored.
        int bracketStart = keyAsString.indexOf('(');
        if (bracketStart > 0) {
            int bracketEnd = keyAsString.indexOf(')', bracketStart);
            if (bracketEnd < 0)
                throw new InvalidParameterException("Missing closing bracket in key: " + keyAsString);
            // Set for every bracketed key, even a modifier-only one like "K(|T)", so apply never
            // returns the value unchanged in that case.
            hasSubstring = true;
            String bracketContent = keyAsString.substring(bracketStart + 1, bracketEnd);
            keyName = keyAsString.substring(0, bracketStart);
            int pipePos = bracketContent.indexOf('|');
            if (pipePos >= 0) {
                String modifier = bracketContent.substring(pipePos + 1);
                bracketContent = bracketContent.substring(0, pipePos);
                withTrim = modifier.contains("T");
                toUpper  = modifier.contains("U");
                // Both U and L can be set. apply lowercases after uppercasing, so L wins.
                toLower  = modifier.contains("L");
                withQuery= modifier.contains("?");
                fromEnd  = modifier.contains("E");
            }
            if (bracketContent.length() > 0) {
                int commaPos = bracketContent.indexOf(',');
                if (commaPos > 0) {
                    // Start is given 1-based and stored 0-based. A value of 0 therefore becomes
                    // -1, which selects the tail of the string in apply. Non-numeric parts throw
                    // NumberFormatException.
                    substringStart = Integer.parseInt(bracketContent.substring(0, commaPos).trim()) - 1;
                    substringLength = Integer.parseInt(bracketContent.substring(commaPos + 1).trim());
                } else {
                    substringStart = Integer.parseInt(bracketContent.trim()) - 1;
                }
            }
        } else {
            keyName = keyAsString;
        }        
    }

    /**
     * Get the name of the placeholder.
     * @return the name between beginning of string and left bracket
     */
    public String getName() {
        return keyName;
    }
    
    /**
     * Apply the modifications to the given String, return the result. 
     * If no subString was contained in placeholder name simply return original String.
     * If substringStart is negative then the last substringLength chars of the original string are taken.
     * @param value the original value of the placeholder
     * @return modified value (can be empty)
     */
    public String apply(String value) {
        // Only unbracketed keys return the value untouched, null included. Every other path calls
        // value.length() and needs a non-null value.
        if (!hasSubstring)
            return value;
        String result;
        if ( fromEnd ) {
            // Example: "abcdefg" with "K(3,2|E)" gives start 7 - 2 - 1 = 4 and end 6, so the
            // result is "ef".
            int start = value.length() - substringStart - 1;
            if ( start < 0 )
                start = 0;
            int end = start + substringLength;
            if ( substringLength == -1 || end > value.length() )
                end = value.length();
            result = value.substring(start, end);
        } else {
            if ( substringStart < 0 ) {
                // Example: "K(0,2)" on "abcdefg" gives "fg". "K(0)" gives the whole string, and a
                // length longer than the value gives "".
                int start = substringLength == -1 ? 0 : value.length() - substringLength;
                if ( start < 0 )
                    return "";
                result = value.substring(start);
            } else {
                if ( substringStart >= value.length() )
                    return "";
                // Example: "K(2,3)" on "abcdefg" gives "bcd". A length that runs past the end is
                // cut at the end of the string.
                if ((substringLength == -1) || (substringStart + substringLength > value.length()))
                    result = value.substring(substringStart);
                else
                    result = value.substring(substringStart, substringStart + substringLength);
            }
        }
        if (withTrim) {
            result = result.trim();
        }
        if (toUpper) {
            result = result.toUpperCase();
        }
        if (toLower) {
            result = result.toLowerCase();
        }
        return result;
    }
}
