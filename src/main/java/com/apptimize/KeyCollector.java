/*
 * Gathers into one HashSet the keys that each Condition names, for nodes that are Resolvable and
 * are either allowed by the options matcher or made active by the id matcher. Duplicate keys fold
 * together in the set. Both matcher fields must be assigned before onNode runs.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the remote keys that the conditions of the nodes in play need.
 */
class KeyCollector implements NodeHandler {
    private static final String LOG_TAG = KeyCollector.class.getSimpleName();

    final Set<String> keys = new HashSet<String>();
    IdSetMatcher idMatcher;
    OptionsMatcher optionsMatcher;

    @Override
    public void onNode(FilterNode node) {
        if (!(node instanceof Resolvable) || !(optionsMatcher.isAllowed() || idMatcher.isActive())) {
            return;
        }
        Resolvable resolvable = (Resolvable) node;
        addKeys(resolvable.getConditions());
        addKeys(resolvable.getExtraConditions());
    }

    private void addKeys(List<Condition> conditions) {
        if (conditions == null) {
            return;
        }
        for (Condition condition : conditions) {
            try {
                keys.addAll(condition.keys(optionsMatcher.options));
            } catch (Exception e) {
                Logger.logWarning(LOG_TAG, e.toString());
            }
        }
    }
}
