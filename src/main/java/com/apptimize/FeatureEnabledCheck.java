package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class FeatureEnabledCheck extends BreakFlags<Boolean> {
    final /* synthetic */ String val$name;
    final /* synthetic */ ApptimizeOptions val$options;

    FeatureEnabledCheck(String str, ApptimizeOptions apptimizeOptions) {
        this.val$name = str;
        this.val$options = apptimizeOptions;
    }

    @Override
    public Boolean compute() {
        final AtomicBoolean enabled = new AtomicBoolean(false);
        Apptimize.H.getRuntime().runAndWait(new FeatureEnabledTask(this, enabled));
        return Boolean.valueOf(enabled.get());
    }
}
