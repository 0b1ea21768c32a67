/*
 * A Counter that runs one test block: it finds the enrollment for the test name, marks it as run,
 * and reflectively calls the public no-argument method named after the enrollment. Without an
 * enrollment or such a method it calls baseline instead. Any failure is stored in the error
 * reference rather than escaping run.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

class TestErrorTask extends Counter {
    final TestErrorGetter getter;
    final AtomicReference<RuntimeException> error;

    TestErrorTask(TestErrorGetter getter, AtomicReference<RuntimeException> error) {
        this.getter = getter;
        this.error = error;
    }

    @Override
    public void run() {
        ApptimizeTest test = getter.test;
        Enrollment enrollment = Apptimize.configStore.findEnrollment(getter.testName);
        try {
            Method block = null;
            if (enrollment != null) {
                Apptimize.configStore.markRun(enrollment.getId());
                try {
                    // getMethod finds only public methods, inherited ones included, that take no
                    // parameters.
                    block = test.getClass().getMethod(enrollment.getName());
                } catch (NoSuchMethodException e) {
                    block = null;
                }
            }
            if (block != null) {
                block.invoke(test);
            } else {
                test.baseline();
            }
        } catch (InvocationTargetException e) {
            // The block's own exception is unwrapped from InvocationTargetException, so the caller
            // sees what the block threw.
            error.set(asRuntime(e.getCause()));
        } catch (Exception e) {
            error.set(asRuntime(e));
        }
    }

    private static RuntimeException asRuntime(Throwable t) {
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }
}
