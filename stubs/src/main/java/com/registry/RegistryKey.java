/*
 * Stand-in for a Windows registry library. Values are read from a plain
 * properties file named by the system property "dropzone.registry"; a key is
 * written as ROOT\path\to\key for the default value, or ROOT\path\to\key\name
 * for a named one (ROOT is e.g. HKEY_LOCAL_MACHINE). Missing file or value:
 * there is no value.
 */
package com.registry;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistryKey {

    private static final String[] ROOTS = {"HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER",
        "HKEY_LOCAL_MACHINE", "HKEY_USERS", "HKEY_CURRENT_CONFIG"};
    private static final Pattern VARIABLE = Pattern.compile("%([^%]+)%");

    private final String path;

    public RegistryKey(RegistryKey root, String path) {
        this.path = root.path + "\\" + path;
    }

    private RegistryKey(String path) {
        this.path = path;
    }

    public static RegistryKey getRootKeyForIndex(int index) {
        return new RegistryKey(ROOTS[index]);
    }

    /** expands %NAME% from the environment, unknown names stay as they are */
    public static String expandEnvironmentVariables(String text) {
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = System.getenv(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public Object getValue(String name) {
        String file = System.getProperty("dropzone.registry");
        if (file == null) {
            return null;
        }
        Properties values = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            values.load(in);
        } catch (IOException ex) {
            return null;
        }
        String value = values.getProperty(name.isEmpty() ? path : path + "\\" + name);
        return value == null ? null : new RegStringValue(value);
    }
}
