package com.apptimize;

/**
 * A config that can't be read or used.
 */
class ConfigException extends Exception {
    /**
     * Message only; no cause is chained.
     */
    ConfigException(String message) {
        super(message);
    }
}
