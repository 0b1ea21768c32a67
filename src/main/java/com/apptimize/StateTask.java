/*
 * Recomputes one binding's overridden property values for its view. Each action of the binding's
 * state is turned into a property key and value. Properties overridden before but no longer set
 * are restored to their saved originals, and the value before the first override is saved for each
 * newly set property. The override map is then replaced, the binding is started if the view is
 * shown, and sync is run.
 */
package com.apptimize;

import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a binding's matched actions into its property values: keeps each property's own value before the
 * first change, restores it when no action sets the property any more, and writes the new values.
 */
class StateTask implements Runnable {
    private static final String LOG_TAG = StateTask.class.getSimpleName();
    final ViewBinding binding;
    final View view;

    StateTask(ViewBinding binding, View view) {
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void run() {
        PropertyReader reader = binding.propertyReader;
        Map<PropertyKey<?, ?, ?>, Object> values = new HashMap<PropertyKey<?, ?, ?>, Object>();
        for (Action action : binding.state.getItems()) {
            // An action whose name has no property on this view gets a null key and is skipped;
            // when two actions map to the same key, the later one wins.
            PropertyKey<?, ?, ?> key = reader.keyFor(view, action.getName());
            if (key != null) {
                values.put(key, action.getValue());
            }
        }
        for (PropertyKey<?, ?, ?> key : binding.overrides.keySet()) {
            // A property is restored only if an original was saved. remove drops the saved value,
            // so a later override reads the property again.
            if (!values.containsKey(key) && binding.originals.containsKey(key)) {
                new PropertyTask(binding, key, view, binding.originals.remove(key)).run();
            }
        }
        for (PropertyKey<?, ?, ?> key : values.keySet()) {
            // An original is read only the first time a key is overridden, so it keeps the value
            // from before any change rather than a value this binding wrote.
            if (!binding.originals.containsKey(key)) {
                try {
                    binding.originals.put(key, key.read(view));
                } catch (Exception e) {
                    // When reading fails, the key is still overridden but has no original, so it
                    // is not restored when its action goes away.
                    Logger.logWarning(LOG_TAG, "cannot read " + key.describe() + ": " + e);
                }
            }
        }
        // The override map now holds exactly the values set by the current actions.
        binding.overrides.clear();
        binding.overrides.putAll(values);
        if (view.isShown()) {
            binding.onStart();
        }
        // sync runs whether or not the view is shown, with true and an empty trigger set.
        binding.sync(true, Collections.<TriggerNode>emptySet());
    }
}
