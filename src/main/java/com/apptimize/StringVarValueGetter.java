package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVarValueGetter extends BreakFlags<String> {
    final /* synthetic */ String val$defaultValue;
    final /* synthetic */ ApptimizeOptions val$options;
    final /* synthetic */ String val$varName;

    StringVarValueGetter(String str, String str2, ApptimizeOptions apptimizeOptions) {
        this.val$defaultValue = str;
        this.val$varName = str2;
        this.val$options = apptimizeOptions;
    }

    @Override
    public String compute() {
        final AtomicReference<String> value = new AtomicReference(this.val$defaultValue);
        Apptimize.H.getRuntime().runAndWait(new StringVarValueTask(this, value));
        return value.get();
    }
}
