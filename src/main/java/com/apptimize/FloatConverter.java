/*
 * Converts between any Number and Float: toTarget narrows through floatValue, so a double or long
 * can lose precision, and toSource returns the Float as it is.
 */
package com.apptimize;

class FloatConverter implements Converter<Number, Float> {
    @Override
    public Class<Number> sourceType() {
        return Number.class;
    }

    @Override
    public Class<Float> targetType() {
        return Float.class;
    }

    @Override
    public Number toSource(Float value) {
        return value;
    }

    @Override
    public Float toTarget(Number value) {
        return value.floatValue();
    }
}
