package com.apptimize;

/**
 * Reports the experiments of each new snapshot of the ConfigStore to the editor session.
 */
class hx implements ConfigStore.SnapshotListener {
    private final wo session;

    hx(wo session) {
        this.session = session;
    }

    @Override
    public void onSnapshotChanged(ConfigSnapshot snapshot) {
        session.a(snapshot.getExperimentsById(snapshot.getActiveIds()), null);
    }
}
