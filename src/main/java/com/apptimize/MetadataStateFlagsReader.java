/*
 * Collects the metadata state flags by running MetadataStateFlagsTask through runAndWait. The
 * reference starts as an empty EnumSet, so the result is empty rather than null when the task
 * stores nothing.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

final class MetadataStateFlagsReader extends BreakFlags<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> {
    @Override
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> compute() {
        final AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> ref = new AtomicReference(EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class));
        Apptimize.H.getRuntime().runAndWait(new MetadataStateFlagsTask(this, ref));
        return ref.get();
    }
}
