package com.apptimize;

/**
 * Visits the nodes of the config tree; true stops the walk.
 */
interface Visitor {
    /**
     * Overloads are chosen at compile time by the argument's declared type, not its runtime class.
     */
    boolean visit(RootNode node);

    boolean visit(ApptimizeConfig config);

    boolean visit(ExperimentBucket bucket);

    boolean visit(ExperimentConfig experimentConfig);

    boolean visit(Experiment2 experiment);

    boolean visit(Enrollment enrollment);

    boolean visit(FilterValue value);

    boolean visit(ConditionFilter node);
}
