/*
 * Funnels every typed visit overload into one abstract visit(FilterNode), so subclasses handle all
 * these node kinds in a single method and inherit its return value.
 */
package com.apptimize;

public abstract class VisitorBase implements Visitor {
  @Override
  public boolean visit(RootNode node) {
    // The cast selects the FilterNode overload; without it, overload resolution would pick
    // visit(RootNode) again and recurse forever.
    return visit((FilterNode) node);
  }

  @Override
  public boolean visit(ApptimizeConfig config) {
    return visit((FilterNode) config);
  }

  @Override
  public boolean visit(ExperimentBucket bucket) {
    return visit((FilterNode) bucket);
  }

  @Override
  public boolean visit(ExperimentConfig experimentConfig) {
    return visit((FilterNode) experimentConfig);
  }

  @Override
  public boolean visit(Experiment2 experiment) {
    return visit((FilterNode) experiment);
  }

  @Override
  public boolean visit(Enrollment enrollment) {
    return visit((FilterNode) enrollment);
  }

  @Override
  public boolean visit(FilterValue value) {
    return visit((FilterNode) value);
  }

  @Override
  public boolean visit(ConditionFilter node) {
    return visit((FilterNode) node);
  }

  public abstract boolean visit(FilterNode filterNode);
}
