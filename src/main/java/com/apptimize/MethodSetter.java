/*
 * Looks up the setter and getters by reflection on every call, without caching Method objects, and
 * only among the view class's public methods. setValue and getValue turn lookup, access and target
 * failures into IllegalStateException, so callers deal with one unchecked type.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads and writes a property through its setter and getter: the setter is the first name given, the
 * getters the others, or else the setter's name with "get" or "is" in place of "set".
 */
class MethodSetter<V> implements PropertyAccessor<Object, V> {
    private final Class<V> viewClass;
    private final Class<?> valueClass;
    private final String setterName;
    private final String[] getterNames;

    MethodSetter(Class<V> viewClass, Class<?> valueClass, String setterName, String... getterNames) {
        this.viewClass = viewClass;
        this.valueClass = valueClass;
        this.setterName = setterName;
        // Default getters are used only when none are given and the setter name starts with "set":
        // setText gives getText, then isText. If the setter has no such prefix and no getters are
        // given, the list stays empty and getValue throws.
        if (getterNames.length == 0 && setterName.startsWith("set")) {
            String base = setterName.substring(3);
            getterNames = new String[] {"get" + base, "is" + base};
        }
        this.getterNames = getterNames;
    }

    static <V> MethodSetter<V> of(Class<V> viewClass, Class<?> valueClass, String setterName, String... getterNames) {
        return new MethodSetter<V>(viewClass, valueClass, setterName, getterNames);
    }

    Class<?> getParameterType() {
        return valueClass;
    }

    @Override
    public Class<V> getValueClass() {
        return viewClass;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // Class.getMethod finds public methods, inherited ones included, and needs the exact
        // parameter type, so a setter taking a primitive must be given the primitive class as
        // valueClass.
        return viewClass.getMethod(setterName, getParameterType());
    }

    private Method getGetter() throws NoSuchMethodException {
        // Names are tried in order, and the first public no-argument method found wins.
        for (String name : getterNames) {
            try {
                return viewClass.getMethod(name);
            } catch (NoSuchMethodException e) {
                // try the next name
            }
        }
        throw new NoSuchMethodException(viewClass.getName() + ": no getter for " + setterName);
    }

    @Override
    public void setValue(V view, Object value) {
        try {
            getMethod().invoke(view, value);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // The InvocationTargetException is unwrapped, here and in getValue, so the exception
            // thrown by the setter or getter itself becomes the cause.
            throw new IllegalStateException(e.getCause());
        }
    }

    @Override
    public Object getValue(V view) {
        try {
            return getGetter().invoke(view);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
