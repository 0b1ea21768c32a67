/*
 * An Operand whose value is its text with placeholders filled from the load options; a failed
 * substitution gives null, and exists always reports false.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;

/**
 * A text whose placeholders are filled from the load options.
 */
class TemplateOperand extends Operand {
    TemplateOperand(String template) {
        super(template);
    }

    @Override
    Object valueFor(LoadOptions options) {
        try {
            return Condition.substitutePlaceholders(text, options.placeholders());
        } catch (UnsupportedEncodingException e) {
            // The encoding failure is logged with the raw template text.
            Logger.logWarningThrowable(LOG_TAG, text, e);
            return null;
        }
    }

    @Override
    boolean exists(LoadOptions options) {
        return false;
    }
}
