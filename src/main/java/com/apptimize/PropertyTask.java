/*
 * Writes one value to a view property through its PropertyKey while the binding's refreshing flag
 * is set, and logs a failed write as a warning instead of throwing.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * Writes one property value on a view; the binding ignores its own write meanwhile.
 */
class PropertyTask implements Runnable {
    final ViewBinding binding;
    final PropertyKey<?, ?, ?> key;
    final View view;
    final Object value;

    PropertyTask(ViewBinding binding, PropertyKey<?, ?, ?> key, View view, Object value) {
        this.binding = binding;
        this.key = key;
        this.view = view;
        this.value = value;
    }

    @Override
    public void run() {
        // The old flag is restored rather than cleared, so a task run inside another refresh
        // leaves that refresh still marked.
        boolean wasRefreshing = binding.refreshing;
        binding.refreshing = true;
        try {
            key.write(view, value);
        } catch (BindingException | JSONException e) {
            Logger.logWarningThrowable(ViewBinding.TAG, "cannot write " + key.describe(), e);
        } finally {
            binding.refreshing = wasRefreshing;
        }
    }
}
