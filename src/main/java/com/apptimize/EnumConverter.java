/*
 * Converts between an enum constant and its name: toSource uses name(), and toTarget uses
 * Enum.valueOf, which throws for an unknown name or null.
 */
package com.apptimize;

/**
 * An enum value as its name in JSON.
 */
class EnumConverter<E extends Enum<E>> implements Converter<String, E> {
    private final Class<E> enumClass;

    EnumConverter(Class<E> enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public Class<String> sourceType() {
        return String.class;
    }

    @Override
    public Class<E> targetType() {
        return enumClass;
    }

    @Override
    public String toSource(E value) {
        return value.name();
    }

    @Override
    public E toTarget(String value) {
        return Enum.valueOf(enumClass, value);
    }
}
