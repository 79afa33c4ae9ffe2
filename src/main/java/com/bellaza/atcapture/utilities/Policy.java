/*
 * What an administrator forced: the values of the program's policy key, read once; no key, no policy.
 */
package com.bellaza.atcapture.utilities;

import java.util.Locale;
import java.util.Map;

/**
 * The administrator's policy.
 */
public final class Policy {

    private Policy() {
    }

    private static final String KEY = "HKLM\\SOFTWARE\\Policies\\BellazaTech\\ATCapture";

    /** The key's values by lower-cased name, read on first use. */
    private static final Map<String, String> VALUES = InstallReport.readKey(KEY);

    /** @return Whether any policy value is set. */
    public static boolean isManaged() {
        return !VALUES.isEmpty();
    }

    /** @return The registry key that the policy was read from. */
    public static String source() {
        return KEY;
    }

    /** @return Every policy value by its lower-cased name. */
    public static Map<String, String> all() {
        return VALUES;
    }

    /** @return Whether the value of that name, matched without case, is 1, 0x1 or true. */
    public static boolean flag(String name) {
        String value = VALUES.get(name.toLowerCase(Locale.ROOT));
        return "1".equals(value) || "0x1".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }
}
