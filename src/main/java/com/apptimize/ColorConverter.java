package com.apptimize;

import android.content.res.ColorStateList;

/**
 * A color as an ARGB number in JSON, as a ColorStateList on the view.
 */
class ColorConverter implements Converter<Number, ColorStateList> {
    @Override
    public Class<Number> sourceType() {
        return Number.class;
    }

    @Override
    public Class<ColorStateList> targetType() {
        return ColorStateList.class;
    }

    @Override
    public Number toSource(ColorStateList value) {
        // Only the default color is kept; colors for other states are lost.
        return value.getDefaultColor();
    }

    @Override
    public ColorStateList toTarget(Number value) {
        // Fractional numbers are truncated; the result has one color for every state.
        return ColorStateList.valueOf(value.intValue());
    }
}
