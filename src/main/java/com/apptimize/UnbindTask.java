package com.apptimize;

import android.view.View;

/**
 * The app set a bound property itself: the SDK's value for it is dropped and the app's value is kept as the view's own.
 */
class UnbindTask implements Runnable {
    final ViewBinding binding;
    final PropertyKey<?, ?, ?> key;
    final View view;

    UnbindTask(ViewBinding binding, PropertyKey<?, ?, ?> key, View view) {
        this.binding = binding;
        this.key = key;
        this.view = view;
    }

    @Override
    public void run() {
        // Both maps lose the key, so the binding keeps neither a value nor an original for it.
        binding.overrides.remove(key);
        binding.originals.remove(key);
    }
}
