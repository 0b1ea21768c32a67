/*
 * Runs VarTask for the given ApptimizeVar through runAndWait and returns the ApptimizeVar the task
 * stores, or null when it stores none.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class VarGetter extends BreakFlags {
    final ApptimizeVar apptimizeVar;

    VarGetter(ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    public ApptimizeVar compute() {
        final AtomicReference<ApptimizeVar> ref = new AtomicReference();
        Apptimize.H.getRuntime().runAndWait(new VarTask(this, ref));
        return ref.get();
    }
}
