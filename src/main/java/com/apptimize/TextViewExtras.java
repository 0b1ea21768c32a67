/*
 * Two PropertyAccessors, each reading and writing one part of a compound TextView setting while
 * keeping the rest as it was.
 */
package com.apptimize;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * TextView properties without a plain setter: the typeface style ({@link EventJson}) and the vertical
 * gravity ({@link DefaultSettingsJson}).
 */
final class TextViewExtras {
    private TextViewExtras() {
    }

    static final PropertyAccessor<Object, TextView> EXTRA_ACCESSOR = new PropertyAccessor<Object, TextView>() {
        @Override
        public Class<TextView> getValueClass() {
            return TextView.class;
        }

        @Override
        public Method getMethod() throws NoSuchMethodException {
            return TextView.class.getMethod("setTypeface", Typeface.class, int.class);
        }

        @Override
        public void setValue(TextView view, Object style) {
            // Keeps the current typeface and changes only its style; for example, 1
            // (Typeface.BOLD) gives the same typeface in bold. A value that is not a Number throws
            // ClassCastException.
            view.setTypeface(view.getTypeface(), ((Number) style).intValue());
        }

        @Override
        public Object getValue(TextView view) {
            Typeface typeface = view.getTypeface();
            // A view without a typeface reports NORMAL.
            return typeface == null ? Typeface.NORMAL : typeface.getStyle();
        }
    };

    static final PropertyAccessor<Object, TextView> LAYOUT_ACCESSOR = new PropertyAccessor<Object, TextView>() {
        @Override
        public Class<TextView> getValueClass() {
            return TextView.class;
        }

        @Override
        public Method getMethod() throws NoSuchMethodException {
            return TextView.class.getMethod("setGravity", int.class);
        }

        @Override
        public void setValue(TextView view, Object gravity) {
            // Clears the vertical bits and ORs in the new value; for example, LEFT|TOP with
            // CENTER_VERTICAL becomes LEFT|CENTER_VERTICAL. Bits of the value outside the vertical
            // mask are ORed in as they are.
            view.setGravity((view.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) | ((Number) gravity).intValue());
        }

        @Override
        public Object getValue(TextView view) {
            // Returns only the vertical part, so a value read here can be passed back to setValue
            // unchanged.
            return view.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        }
    };
}
