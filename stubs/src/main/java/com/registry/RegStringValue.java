/*
 * Stand-in for a Windows registry library: a string value read by RegistryKey.
 */
package com.registry;

public class RegStringValue {

    private final String value;

    RegStringValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
