/*
 * Reads the current config snapshot and publishes a set of metadata flags through the shared
 * reference: the set is empty with no snapshot, holds AVAILABLE when there is one, and adds
 * UP_TO_DATE when the snapshot reports it is current.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

class MetadataStateFlagsTask extends Counter {
    final MetadataStateFlagsReader reader;
    final AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> holder;

    MetadataStateFlagsTask(MetadataStateFlagsReader reader,
                           AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> holder) {
        this.reader = reader;
        this.holder = holder;
    }

    @Override
    public void run() {
        ConfigSnapshot snapshot = Apptimize.configStore.getConfigSnapshot();
        // The set starts empty, so a missing snapshot gives an empty set, not null. UP_TO_DATE is
        // checked only inside the snapshot branch, so it never appears without AVAILABLE.
        EnumSet<Apptimize.ApptimizeMetadataStateFlags> flags = EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class);
        if (snapshot != null) {
            flags.add(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE);
            if (snapshot.isUpToDate()) {
                flags.add(Apptimize.ApptimizeMetadataStateFlags.UP_TO_DATE);
            }
        }
        holder.set(flags);
    }
}
