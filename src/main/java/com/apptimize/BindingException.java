package com.apptimize;

/**
 * A value that cannot be bound to a view property.
 */
class BindingException extends Exception {
    /**
     * Message only; no cause is chained.
     */
    BindingException(String message) {
        super(message);
    }
}
