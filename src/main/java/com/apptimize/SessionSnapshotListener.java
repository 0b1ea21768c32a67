package com.apptimize;

/**
 * Reports the experiments of each new snapshot of the ConfigStore to the editor session.
 */
class SessionSnapshotListener implements ConfigStore.SnapshotListener {
    private final EditorSession session;

    SessionSnapshotListener(EditorSession session) {
        this.session = session;
    }

    @Override
    public void onSnapshotChanged(ConfigSnapshot snapshot) {
        // Sends only the active experiments, looked up by id in the same snapshot, on every
        // change.
        session.sendExperiments(snapshot.getExperimentsById(snapshot.getActiveIds()), null);
    }
}
