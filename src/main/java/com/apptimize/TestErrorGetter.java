package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class TestErrorGetter extends BreakFlags<RuntimeException> {
    final /* synthetic */ ApptimizeOptions val$options;
    final /* synthetic */ ApptimizeTest val$test;
    final /* synthetic */ String val$testName;

    TestErrorGetter(ApptimizeTest apptimizeTest, String str, ApptimizeOptions apptimizeOptions) {
        this.val$test = apptimizeTest;
        this.val$testName = str;
        this.val$options = apptimizeOptions;
    }

    @Override
    public RuntimeException compute() {
        final AtomicReference<RuntimeException> exception = new AtomicReference();
        Apptimize.H.getRuntime().runAndWait(new TestErrorTask(this, exception));
        return exception.get();
    }
}
