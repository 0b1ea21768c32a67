package com.apptimize;

/**
 * Builds the path steps of views and of the roots they hang from.
 */
final class ViewKeyFactory {
    private ViewKeyFactory() {
    }

    static ActionList create(Class<?> viewClass, String kind, Integer id) {
        // A plain view's step has no owner class.
        return new ActionList(kind, viewClass.getName(), null, id);
    }

    static ActionList create(String kind, Class<?> targetClass, Class<?> ownerClass) {
        return create(kind, targetClass, ownerClass, null);
    }

    static ActionList create(String kind, Class<?> targetClass, Class<?> ownerClass, Integer id) {
        // Class.getName gives binary names, so a nested class appears as Outer$Inner.
        return new ActionList(kind, targetClass.getName(), ownerClass == null ? null : ownerClass.getName(), id);
    }
}
