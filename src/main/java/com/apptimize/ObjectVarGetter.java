package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ObjectVarGetter extends BreakFlags {
    final /* synthetic */ Object val$defaultValue;
    final /* synthetic */ ApptimizeVar val$apptimizeVar;
    final /* synthetic */ ApptimizeOptions val$options;

    ObjectVarGetter(Object obj, ApptimizeVar apptimizeVar, ApptimizeOptions apptimizeOptions) {
        this.val$defaultValue = obj;
        this.val$apptimizeVar = apptimizeVar;
        this.val$options = apptimizeOptions;
    }

    @Override
    public Object compute() {
        final AtomicReference<Object> value = new AtomicReference(this.val$defaultValue);
        Apptimize.H.getRuntime().runAndWait(new ObjectVarTask(this, value));
        return value.get();
    }
}
