package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * The experiments one evaluation found the user in, in the order met.
 */
class Pipeline {
    private final List<ExperimentConfig> results = new ArrayList<ExperimentConfig>();

    static Pipeline create() {
        return new Pipeline();
    }

    void add(ExperimentConfig experiment) {
        results.add(experiment);
    }

    /**
     * Returns the live list, not a copy. Experiments appear in the order added, and one added
     * twice appears twice.
     */
    List<ExperimentConfig> getResults() {
        return results;
    }
}
