package com.apptimize;

/**
 * An action that gives a property a value; for an image property the value is the image's URI, and
 * {@code format} names the form of a value that is not a URI string.
 */
class UriRequest extends Action {
    private final String format;

    UriRequest(String name, String type, Object value, String format) {
        super(name, type, value);
        this.format = format;
    }

    /**
     * ValueHandler.converterFor accepts only a null format; any other throws BindingException.
     */
    String getFormat() {
        return format;
    }
}
