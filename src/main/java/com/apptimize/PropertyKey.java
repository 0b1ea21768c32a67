/*
 * Reads and writes a named property on a view through its accessor, converting between the JSON
 * form and the view form when a converter is set. read casts the view to the accessor's value
 * class, fetches the value and converts it toward JSON. write checks the JSON value's type,
 * converts it and sets it. Runtime failures in the accessor become a BindingException prefixed
 * with describe(). A JSON value of the wrong type becomes a JSONException. withOverload hands a
 * further setter of the same property to PropertyReader for hooking.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;

/**
 * One property of a view class: its name, its type for the editor, the converter between its JSON value (S)
 * and its view value (T), and the accessor that reads and writes it on a view (V).
 */
class PropertyKey<S, T, V> {
    private final String name;
    private final PropertyType type;
    private final Converter<S, T> converter;
    private final PropertyAccessor<Object, V> accessor;

    private PropertyKey(String name, PropertyType type, Converter<S, T> converter, PropertyAccessor<Object, V> accessor) {
        this.name = name;
        this.type = type;
        this.converter = converter;
        this.accessor = accessor;
    }

    static <S, T, V> PropertyKey<S, T, V> create(String name, PropertyType type, Converter<S, T> converter,
                                                 PropertyAccessor<Object, V> setter) {
        return new PropertyKey<S, T, V>(name, type, converter, setter);
    }

    /**
     * A property whose accessor takes and gives the JSON value itself.
     */
    static <V> PropertyKey<Object, Object, V> create(String name, PropertyType type, PropertyAccessor<Object, V> handler) {
        return new PropertyKey<Object, Object, V>(name, type, null, handler);
    }

    String getName() {
        return name;
    }

    PropertyType getType() {
        return type;
    }

    Class<V> getViewClass() {
        return accessor.getValueClass();
    }

    Method getMethod() throws NoSuchMethodException {
        return accessor.getMethod();
    }

    boolean appliesTo(View view) {
        return accessor.getValueClass().isInstance(view);
    }

    PropertyKey<S, T, V> withOverload(PropertyReader reader, String methodName, Class<?>... params) {
        reader.hook(this, methodName, params);
        return this;
    }

    Object read(View view) throws BindingException, JSONException {
        Object value;
        try {
            // The view cast sits inside the try, so a view of another class also ends as a
            // BindingException.
            value = accessor.getValue(accessor.getValueClass().cast(view));
        } catch (RuntimeException e) {
            throw new BindingException(describe() + ": " + e);
        }
        // A null value skips the converter and passes through as null. Keys made by the create
        // overload without a converter return the raw accessor value.
        if (converter == null || value == null) {
            return value;
        }
        // This cast lies outside the try, so a value of an unexpected class surfaces as
        // ClassCastException rather than BindingException.
        return converter.toSource(converter.targetType().cast(value));
    }

    void write(View view, Object value) throws BindingException, JSONException {
        Object target = value;
        if (converter != null) {
            // Unlike read, a null value fails here whenever a converter is set, because
            // isInstance(null) is false.
            if (!converter.sourceType().isInstance(value)) {
                throw new JSONException(describe() + ": not a " + converter.sourceType().getSimpleName() + ": " + value);
            }
            target = converter.toTarget(converter.sourceType().cast(value));
        }
        try {
            accessor.setValue(accessor.getValueClass().cast(view), target);
        } catch (RuntimeException e) {
            throw new BindingException(describe() + ": " + e);
        }
    }

    String describe() {
        return name + '/' + type.getName();
    }

    @Override
    public String toString() {
        return describe();
    }
}
