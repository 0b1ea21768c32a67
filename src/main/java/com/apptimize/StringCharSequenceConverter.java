/*
 * Converts between String and CharSequence: a String is returned unchanged as a CharSequence, and
 * any CharSequence becomes a String through its toString.
 */
package com.apptimize;

public class StringCharSequenceConverter implements Converter<String, CharSequence> {

    @Override
    public String toSource(CharSequence charSequence) {
        // A null argument throws NullPointerException here.
        return charSequence.toString();
    }

    @Override
    public CharSequence toTarget(String s) {
        return s;
    }

    @Override
    public Class<String> sourceType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> targetType() {
        return CharSequence.class;
    }
}
