/*
 * Keeps the registered property keys in a copy-on-write list, so the list can be iterated while
 * registration adds more. readProperties and keyFor scan that list in registration order and keep
 * only keys whose accessor class matches the view. registerPrimary and hook attach a PropertyHook
 * to setters when MethodHooks is active. onSetterInvoked forwards each hooked call to the
 * ViewFactory given to register(ViewFactory).
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The registry of view properties: reads a view's properties for the editor, finds a property by name, and
 * hooks the setters of the properties so that the app's own writes reach the binding nodes.
 */
class PropertyReader {
    private static final String LOG_TAG = PropertyReader.class.getSimpleName();
    private static final String TYPE = "type";

    private final List<PropertyKey<?, ?, ?>> keys = new CopyOnWriteArrayList<PropertyKey<?, ?, ?>>();
    private ViewFactory factory;
    private DispatcherHandler objectListener;

    void register(ViewFactory factory) {
        this.factory = factory;
    }

    void addListener(DispatcherHandler listener) {
        this.objectListener = listener;
    }

    <K extends PropertyKey<?, ?, ?>> K register(K key) {
        keys.add(key);
        return key;
    }

    /**
     * Registers a property whose own setter is hooked too.
     */
    <K extends PropertyKey<?, ?, ?>> K registerPrimary(K key) {
        register(key);
        try {
            Method setter = key.getMethod();
            // Hooks the exact setter the accessor reports, matched by name and parameter types.
            // When there is none, the key stays registered but unhooked.
            hook(key, setter.getName(), setter.getParameterTypes());
        } catch (NoSuchMethodException e) {
            Logger.logDebug(LOG_TAG, "no setter for " + key.describe());
        }
        return key;
    }

    void hook(PropertyKey<?, ?, ?> key, String methodName, Class<?>... params) {
        // When hooking is inactive this does nothing, so the app's own writes to the property go
        // unseen.
        if (MethodHooks.isActive()) {
            MethodHooks.hookMethod(new PropertyHook(this, key), key.getViewClass(), methodName, params);
        }
    }

    void onSetterInvoked(PropertyKey<?, ?, ?> key, Object target, Method method) {
        // Calls that arrive before register(ViewFactory), or on receivers that are not Views, are
        // dropped.
        if (factory != null && target instanceof View) {
            factory.onMethodInvoked((View) target, key, method);
        }
    }

    /**
     * The first matching key in registration order wins, so an earlier key shadows a later one of
     * the same name for the same view. Returns null when none matches.
     */
    PropertyKey<?, ?, ?> keyFor(View view, String name) {
        for (PropertyKey<?, ?, ?> key : keys) {
            if (key.appliesTo(view) && key.getName().equals(name)) {
                return key;
            }
        }
        return null;
    }

    JSONArray readProperties(View view) throws JSONException {
        JSONArray properties = new JSONArray();
        for (PropertyKey<?, ?, ?> key : keys) {
            if (!key.appliesTo(view)) {
                continue;
            }
            JSONObject property = new JSONObject();
            property.put(TYPE, key.getType().toJson());
            property.put(ViewBinding.STRINGS[2], key.getName());
            try {
                Object value = key.read(view);
                property.put(ViewBinding.STRINGS[0], value == null ? JSONObject.NULL : value);
            } catch (BindingException e) {
                Logger.logDebug(LOG_TAG, "cannot read " + key.describe() + ": " + e.getMessage());
                // A property that cannot be read is left out of the array rather than written
                // without a value.
                continue;
            }
            properties.put(property);
        }
        return properties;
    }
}
