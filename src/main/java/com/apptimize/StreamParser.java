package com.apptimize;

import java.io.InputStream;

/**
 * Base for parsers that read an InputStream into a T, with four public descriptive text fields.
 */
abstract class StreamParser<T> {

    public String name;
    public String label;
    public String description;
    public String summary;

    public abstract T parse(InputStream inputStream);
}
