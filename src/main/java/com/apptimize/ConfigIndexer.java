/*
 * Walks a config and records what it finds. Variants go into the config's id map and list,
 * bindings and their actions into its lists, and custom settings into the store builder. Each
 * visit picks nodes by instanceof checks and returns false.
 */
package com.apptimize;

/**
 * Walks a config once and fills its index: variants by id, all variants, bindings and their visual changes,
 * custom settings.
 */
class ConfigIndexer extends VisitorBase {
    private final ApptimizeConfig config;
    private final StoreBuilder store;

    ConfigIndexer(ApptimizeConfig config, StoreBuilder store) {
        this.config = config;
        this.store = store;
    }

    @Override
    public boolean visit(Enrollment enrollment) {
        config.variantsById.put(enrollment.getId(), enrollment);
        // Each variant is put in both the id map and the list. A repeated id replaces the map
        // entry but appears twice in the list.
        config.enrollments.add(enrollment);
        return false;
    }

    @Override
    public boolean visit(ConditionFilter node) {
        // Only Binding nodes are recorded; other condition filters are passed over.
        if (node instanceof Binding) {
            config.observers.add((Binding) node);
            config.actions.add(((Binding) node).getAction());
        }
        return false;
    }

    @Override
    public boolean visit(RootNode node) {
        // Only CustomSetting roots go into the builder.
        if (node instanceof CustomSetting) {
            store.add((CustomSetting) node);
        }
        return false;
    }

    @Override
    public boolean visit(FilterNode filterNode) {
        return false;
    }
}
