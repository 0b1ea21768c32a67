/*
 * Answers the enabled check for the given name by running FeatureEnabledTask through runAndWait
 * and reading the flag the task sets.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class FeatureEnabledCheck extends BreakFlags<Boolean> {
    final String name;
    final ApptimizeOptions options;

    FeatureEnabledCheck(String name, ApptimizeOptions apptimizeOptions) {
        this.name = name;
        this.options = apptimizeOptions;
    }

    @Override
    public Boolean compute() {
        // Defaults to false, so a task that never sets it reports disabled.
        final AtomicBoolean enabled = new AtomicBoolean(false);
        Apptimize.H.getRuntime().runAndWait(new FeatureEnabledTask(this, enabled));
        return Boolean.valueOf(enabled.get());
    }
}
