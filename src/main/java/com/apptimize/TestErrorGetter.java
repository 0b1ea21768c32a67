/*
 * Runs TestErrorTask for the given test and name through runAndWait and returns any
 * RuntimeException the task placed in the reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class TestErrorGetter extends BreakFlags<RuntimeException> {
    final ApptimizeOptions options;
    final ApptimizeTest test;
    final String testName;

    TestErrorGetter(ApptimizeTest apptimizeTest, String testName, ApptimizeOptions apptimizeOptions) {
        this.test = apptimizeTest;
        this.testName = testName;
        this.options = apptimizeOptions;
    }

    @Override
    public RuntimeException compute() {
        // No initial value, so null comes back when the task stores no exception.
        final AtomicReference<RuntimeException> exception = new AtomicReference();
        Apptimize.H.getRuntime().runAndWait(new TestErrorTask(this, exception));
        return exception.get();
    }
}
