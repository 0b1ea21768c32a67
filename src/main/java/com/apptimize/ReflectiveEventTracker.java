/*
 * Forwards analytics events to a class that is looked up by name at runtime through reflection, so
 * it does nothing when that class is absent. The constructor resolves the class and two of its
 * methods and sets available. The first tracking call runs ensureInitialized: it finds a live
 * object through a static map field, calls the instance getter on it, and caches a logging method
 * on the result. The found object is cached in target so later calls skip the lookup. trackEvent
 * invokes the tracking method on target, and trackEventWithArgs invokes the logging method on the
 * returned instance.
 */
package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReflectiveEventTracker implements AnalyticsTracker {
    private static final String logTag = ReflectiveEventTracker.class.getSimpleName();
    public static boolean debugEnabled;

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    private Class<?> targetClass;
    private Method trackMethod;
    private Method logMethod;
    private Method getInstanceMethod;
    private Object target;
    private Object instance;
    private boolean available;
    private boolean errorReported;

    // Strings are stored XOR-ed with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public String getName() {
        return STRINGS[12];
    }

    public ReflectiveEventTracker() {
        boolean _debugEnabled = debugEnabled;
        try {
            targetClass = Class.forName(STRINGS[9]);
            trackMethod = targetClass.getDeclaredMethod(STRINGS[7], String.class, Map.class);
            getInstanceMethod = targetClass.getDeclaredMethod(STRINGS[8]);
            Logger.logInfoForced(logTag, STRINGS[4]);
        } catch (ClassNotFoundException e) {
            // An absent class is logged only as info, while a class lacking a method is logged as
            // an error.
            Logger.logInfoForced(logTag, STRINGS[6]);
        } catch (NoSuchMethodException e) {
            Logger.logErrorForced(logTag, STRINGS[5]);
        } finally {
            // Runs on every path through the try, so any lookup failure leaves available false and
            // every tracking call returns at once; logMethod is resolved later.
            available = (trackMethod != null && getInstanceMethod != null);
            errorReported = false;
        }
        if (_debugEnabled) {
            Counter.count++;
        }
    }

    private Object findInstance() throws NoSuchFieldException, IllegalAccessException {
        boolean _debugEnabled = debugEnabled;
        List<Object> instances = new ArrayList<Object>();

        // Reads a static field (get(null)) expected to hold a map whose values are themselves
        // maps. A different shape throws ClassCastException, which ensureInitialized catches.
        Field callbackMapField = targetClass.getDeclaredField(STRINGS[11]);
        if (!callbackMapField.isAccessible()) {
            // Makes a non-public field readable; without it get throws IllegalAccessException.
            callbackMapField.setAccessible(true);
        }
        Map<?, ?> entries = (Map<?, ?>) callbackMapField.get(null);
        for (Object webEntries : entries.values()) {
            for (Object input : ((Map<?, ?>) webEntries).values()) {
                instances.add(input);
                if (_debugEnabled) {
                    break;
                }
            }
            if (_debugEnabled) {
                break;
            }
        }

        // Returns the first inner value in iteration order, or null when every inner map is empty
        // or the outer map has no entries.
        Object target = null;
        if (!instances.isEmpty()) {
            target = instances.get(0);
        }
        return target;
    }

    private boolean ensureInitialized() {
        String errorMessage = null;
        if (target != null) {
            return true;
        }
        try {
            final Object found = findInstance();
            if (found != null) {
                instance = getInstanceMethod.invoke(found);
                cacheLogMethod(instance);
                // target is assigned only after cacheLogMethod succeeds, so a failed lookup leaves
                // it null and the next call retries.
                target = found;

                if (debugEnabled) {
                    errorMessage = STRINGS[3];
                }
            } else {
                errorMessage = STRINGS[3];
            }
        } catch (Exception e) {
            // getLocalizedMessage may be null; TextUtils.isEmpty treats that as empty, so nothing
            // is logged, yet the method still returns false because target is null.
            errorMessage = e.getLocalizedMessage();
        }

        // The error is logged once per tracker; later failed retries stay silent.
        if (!TextUtils.isEmpty(errorMessage) && !errorReported) {
            Logger.logErrorForced(logTag, String.format(STRINGS[2], errorMessage));
            errorReported = true;
        }

        return TextUtils.isEmpty(errorMessage) && target != null;
    }

    private void cacheLogMethod(Object instance) throws NoSuchMethodException {
        if (instance == null) {
            return;
        }
        // getDeclaredMethod searches only the runtime class itself, not its superclasses; if the
        // method is missing, NoSuchMethodException reaches ensureInitialized.
        logMethod = instance.getClass().getDeclaredMethod(STRINGS[10], String.class, Object.class);
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void trackEvent(String eventName, Map<String, String> properties) {
        if (!available) {
            return;
        }
        if (!ensureInitialized()) {
            return;
        }
        try {
            // Invoked on the object found in the map, not on the instance returned by the getter.
            trackMethod.invoke(target, eventName, properties);
        } catch (IllegalAccessException e) {
            Logger.logErrorForced(logTag, STRINGS[0]);
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps an exception thrown inside the tracked method
            // itself.
            Logger.logErrorForced(logTag, STRINGS[1]);
        }
    }

    @Override
    public void trackEventWithArgs(String eventName, String[] args) {
        if (!available) {
            return;
        }
        // A null logMethod means the getter returned null, so argument events are dropped.
        if (!ensureInitialized() || logMethod == null) {
            return;
        }
        try {
            // The arguments are joined into one string, for example {"a","b"} becomes "[a, b]" and
            // a null array becomes "null".
            logMethod.invoke(instance, eventName, Arrays.toString(args));
        } catch (IllegalAccessException e) {
            Logger.logErrorForced(logTag, STRINGS[14]);
        } catch (InvocationTargetException e) {
            Logger.logErrorForced(logTag, STRINGS[13]);
        }
    }

}
