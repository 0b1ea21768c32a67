package com.apptimize;

/**
 * A MethodSetter whose setter takes the primitive type of the boxed value class it is given.
 */
class BoxedMethodSetter<V> extends MethodSetter<V> {
    BoxedMethodSetter(Class<V> viewClass, Class<?> boxedClass, String setterName, String... getterNames) {
        super(viewClass, boxedClass, setterName, getterNames);
    }

    @Override
    Class<?> getParameterType() {
        Class<?> boxed = super.getParameterType();
        try {
            // Boxed classes expose their primitive as static TYPE, e.g. Integer.TYPE is int.
            return (Class<?>) boxed.getField("TYPE").get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A class without TYPE falls back to itself.
            return boxed;
        }
    }
}
