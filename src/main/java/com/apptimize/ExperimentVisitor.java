/*
 * Walks a filter-node tree for one feature key and value, and records for each experiment key the
 * enrollment that wins registration, so that findValue can later look up a variable in it. Config
 * nodes recurse into their children. An experiment config computes a bucket and keeps it on
 * scopeStack while its children are visited. Experiment2 nodes pick children by whether an
 * allocation range covers the top bucket, and enrollments are registered. Lists of nodes go
 * through visitAll, which searches each one with a NodeSearchVisitor wrapping this visitor.
 * findValue can only find values after the tree has been visited.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

class ExperimentVisitor extends VisitorBase {
    private static final String LOG_TAG = ExperimentVisitor.class.getSimpleName();
    private final LoadOptions options;
    private final String featureKey;
    private final String featureValue;
    /**
     * Buckets of the enclosing experiment configs, innermost on top; pushing and popping around
     * each config's children restores the outer bucket for nested configs.
     */
    private Stack<Integer> scopeStack = new Stack<Integer>();
    /**
     * Winning enrollment for each experiment key, written by registerVariant and read by
     * findValue.
     */
    private Map<String, Enrollment> variantsByKey = new HashMap<String, Enrollment>();
    private static final String[] strings;
    // Decode the XOR-obfuscated string table.
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            if (chars.length > 0) do {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 57;
                        break;
                    case 1:
                        key = 24;
                        break;
                    case 2:
                        key = 89;
                        break;
                    case 3:
                        key = 58;
                        break;
                    default:
                        key = 102;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }


    /**
     * featureKey and featureValue feed every bucket computation, and options feeds every condition
     * evaluation.
     */
    public ExperimentVisitor(LoadOptions options, String featureKey, String featureValue) {
        this.options = options;
        this.featureKey = featureKey;
        this.featureValue = featureValue;
    }

    @Override
    public boolean visit(FilterNode node) {
        if (node instanceof ApptimizeConfig) {
            ApptimizeConfig config = (ApptimizeConfig) node;
            visitAll(config.getChildren());
            return true;
        } else if (node instanceof ExperimentConfig) {
            ExperimentConfig experiment = (ExperimentConfig) node;
            Integer bucket = experiment.computeBucket(featureKey, featureValue);
            // A null bucket means the experiment does not apply; returning true without visiting
            // the children skips its whole subtree.
            if (bucket == null) {
                return true;
            }
            scopeStack.push(bucket);
            visitAll(experiment.getChildren());
            scopeStack.pop();
            return true;
        } else if(node instanceof Experiment2) {
            // Outside any experiment config there is no bucket, so the node is reported as not
            // handled here.
            if(scopeStack.empty()) {
                return false;
            }
            Experiment2 experiment = (Experiment2) node;
            applyRanges(experiment, scopeStack.peek());
            return true;
        } else if (node instanceof Enrollment) {
            // After registration the method falls through to return false, so the node is not
            // reported as handled.
            Enrollment variant = (Enrollment) node;
            registerVariant(variant);
        }

        return false;
    }

    /**
     * Formats strings[0] with variableName and then experimentName, and returns the value of the
     * first Variant in the registered enrollment whose name equals the result. It returns null
     * when nothing is registered, the experiment is unknown or no variable matches. The cast to T
     * is unchecked, so a wrong expected type fails at the caller's assignment.
     */
    public <T> T findValue(String experimentName, String variableName) {
        if (variantsByKey.size() == 0) {
            return null;
        }

        Enrollment variant = variantsByKey.get(experimentName);
        if (variant == null) {
            return null;
        }
        String name = String.format(strings[0], variableName, experimentName);

        Variant variable = null;
        // Variables that are not Variant instances are skipped.
        for (Constants v : variant.getVariables()) {
            if (!(v instanceof Variant)) {
                continue;
            }
            if (((Variant) v).getName().equals(name)) {
                variable = (Variant) v;
                break;
            }
        }

        if (variable == null) {
            return null;
        } else {
            return (T) variable.getValue();
        }
    }

    /**
     * With flowFlag zero, the matched children are added once, at the first range where min <=
     * bucket < max. For example, bucket 42 matches 40..50 but not 50..60. Unconditional children
     * are added after them whether or not any range matched.
     */
    private void applyRanges(Experiment2 experiment2, Integer bucket) {
        int x = Apptimize.flowFlag;
        List<IntRange> ranges = experiment2.getAllocation().getRanges();
        List<FilterNode> matched = new ArrayList<FilterNode>();
        for(int idx =0; idx < ranges.size(); ++idx) {
            IntRange range = ranges.get(idx);
            if (range.getMin() <= bucket && (range.getMax() > bucket || x != 0)) {
                matched.addAll(experiment2.getMatchedChildren());
                if (x == 0) {
                    break;
                }
            }
            if(x != 0) {
                break;
            }
        }
        matched.addAll(experiment2.getUnconditionalChildren());
        if(!matched.isEmpty()) {
            visitAll(matched);
        }
    }

    /**
     * Enrollments without variables are ignored. With flowFlag zero, a single condition that
     * evaluates to false or to null rejects the enrollment.
     */
    private void registerVariant(Enrollment variant) {
        int controlFlag = Apptimize.flowFlag;
        if (StorageUtil.isEmptyList(variant.getVariables())) {
            return;
        }
        boolean shouldRegister = true;
        List<Condition> conditions = variant.getConditions();
        if (!StorageUtil.isEmptyList(conditions)) {
            for (Condition condition : conditions) {
                Boolean valid = condition.evaluate(options);
                if (valid == null || !valid) {
                    shouldRegister = false;
                    if(controlFlag == 0) {
                        break;
                    }
                }
                if (controlFlag != 0) {
                    break;
                }
            }
        }

        if (shouldRegister) {
            boolean addIfExists = true;
            // For a key that is already registered, a conditional newcomer replaces the record,
            // and this is logged when the record is conditional too. An unconditional newcomer
            // replaces the record only if the record is also unconditional, so an unconditional
            // enrollment never displaces a conditional one.
            if (variantsByKey.containsKey(variant.getKey())) {
                Enrollment record = variantsByKey.get(variant.getKey());
                if(!StorageUtil.isEmptyList(record.getConditions()) && !StorageUtil.isEmptyList(conditions)) {
                    Logger.logDebugLocal(LOG_TAG, String.format(strings[1], record.getId(), variant.getId()));
                }

                if (StorageUtil.isEmptyList(conditions)) {
                    addIfExists = StorageUtil.isEmptyList(record.getConditions());
                }
            }

            if (addIfExists) {
                variantsByKey.put(variant.getKey(), variant);
            }
        }

    }

    /**
     * One NodeSearchVisitor, wrapping this visitor, searches each node in turn; with flowFlag zero
     * every node in the list is searched.
     */
    private void visitAll(List<FilterNode> nodes) {
        int controlFlag = Apptimize.flowFlag;
        NodeSearchVisitor searchVisitor = new NodeSearchVisitor(this);
        for (FilterNode node : nodes) {
            node.accept(searchVisitor);
            if(controlFlag != 0) {
                break;
            }
        }
    }
}
