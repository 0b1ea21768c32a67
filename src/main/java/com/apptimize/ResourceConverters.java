/*
 * Builds converters that divide by the display density when reading a size from a view and
 * multiply when writing one. Floats use scaledDensity, which also follows the user's font scale.
 * Integers use density and round in both directions.
 */
package com.apptimize;

import android.content.res.Resources;

/**
 * Sizes: density-independent in JSON, pixels on the view.
 */
final class ResourceConverters {
    private ResourceConverters() {
    }

    static Converter<Float, Float> forFloat(final Resources resources) {
        return new Converter<Float, Float>() {
            @Override
            public Class<Float> sourceType() {
                return Float.class;
            }

            @Override
            public Class<Float> targetType() {
                return Float.class;
            }

            @Override
            public Float toSource(Float value) {
                return value / resources.getDisplayMetrics().scaledDensity;
            }

            @Override
            public Float toTarget(Float value) {
                return value * resources.getDisplayMetrics().scaledDensity;
            }
        };
    }

    static Converter<Integer, Integer> forInteger(final Resources resources) {
        return new Converter<Integer, Integer>() {
            @Override
            public Class<Integer> sourceType() {
                return Integer.class;
            }

            @Override
            public Class<Integer> targetType() {
                return Integer.class;
            }

            @Override
            public Integer toSource(Integer value) {
                // Dividing by a float avoids integer division. At density 2.0, 30 px gives 15 and
                // 15 gives 30 back. At 1.5, 31 gives 21, but 21 gives 32, so round trips can drift
                // by a pixel.
                return Math.round(value / resources.getDisplayMetrics().density);
            }

            @Override
            public Integer toTarget(Integer value) {
                return Math.round(value * resources.getDisplayMetrics().density);
            }
        };
    }
}
