package com.apptimize;

import java.util.Properties;

/**
 * Reads the settings an app may give to setup as Properties.
 */
final class PropertyUtils {
    static final String PAIRING = "pairing";
    static final String DEVELOPER_MODE = "developerMode";
    static final String SERVER_URL = "serverUrl";

    private PropertyUtils() {
    }

    /** The pairing switch, when the properties set it; else null. */
    static Boolean getPairingOverride(Properties properties) {
        String value = properties != null ? properties.getProperty(PAIRING) : null;
        return value != null ? Boolean.valueOf(value) : null;
    }

    /**
     * False when the properties are null, the key is unset, or the value is anything but "true"
     * ignoring case.
     */
    static boolean isDeveloperModeSet(Properties properties) {
        return properties != null && Boolean.parseBoolean(properties.getProperty(DEVELOPER_MODE));
    }

    /** The server for pairing and the editor channel, or null. */
    static String getServerUrl(Properties properties) {
        return properties != null ? properties.getProperty(SERVER_URL) : null;
    }
}
