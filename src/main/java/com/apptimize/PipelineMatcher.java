package com.apptimize;

/**
 * Adds each experiment that is on for the user to the pipeline.
 */
class PipelineMatcher implements NodeHandler {
    private final Pipeline pipeline;
    /**
     * Must be set before the first onNode, which reads it for every ExperimentConfig node.
     */
    CompositeMatcher compositeMatcher;

    PipelineMatcher(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    /**
     * Only ExperimentConfig nodes are added, and only while compositeMatcher.current() is true.
     * All other nodes are ignored.
     */
    @Override
    public void onNode(FilterNode node) {
        if (node instanceof ExperimentConfig && compositeMatcher.current()) {
            pipeline.add((ExperimentConfig) node);
        }
    }
}
