package com.apptimize;

import android.view.View;

import java.util.Map;

/**
 * The view a path step is matched against, with its properties and the values the SDK set on it.
 */
class ViewContext {
    final PropertyReader reader;
    final View view;
    final Map<PropertyKey<?, ?, ?>, Object> overrides;

    ViewContext(PropertyReader reader, View view, Map<PropertyKey<?, ?, ?>, Object> overrides) {
        this.reader = reader;
        this.view = view;
        this.overrides = overrides;
    }
}
