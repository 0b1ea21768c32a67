package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Converts image URIs to drawables and back through a {@link Callback}.
 */
class ValueHandler implements Converter<String, Drawable> {
    private final Callback callback;

    private ValueHandler(Callback callback) {
        this.callback = callback;
    }

    static ValueHandler create(Callback callback) {
        return new ValueHandler(callback);
    }

    @Override
    public Class<String> sourceType() {
        return String.class;
    }

    @Override
    public Class<Drawable> targetType() {
        return Drawable.class;
    }

    @Override
    public String toSource(Drawable drawable) {
        URI uri = callback.getUri(drawable);
        // Null when the callback has no URI for the drawable.
        return uri == null ? null : uri.toString();
    }

    // A value that is not an absolute URI cannot be bound.
    @Override
    public Drawable toTarget(String uri) throws BindingException {
        try {
            // A null uri throws NullPointerException here, not BindingException.
            URI value = new URI(uri);
            if (value.isAbsolute()) {
                return callback.getDrawable(value);
            }
        } catch (URISyntaxException e) {
            // A syntax error becomes a BindingException carrying the parser's message.
            throw new BindingException(e.getMessage());
        }
        // Reached for a relative URI such as "images/a.png"; the URI itself becomes the message.
        throw new BindingException(uri);
    }

    // Image values come as URI strings only; a value in another format cannot be bound.
    Converter<?, Drawable> converterFor(String format) throws BindingException {
        if (format == null) {
            return null;
        }
        throw new BindingException(format);
    }
}
