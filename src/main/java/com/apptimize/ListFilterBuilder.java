package com.apptimize;

import java.util.List;
import java.util.Set;

/**
 * Collects a page size, an id set and a list of entries, then builds an ExperimentEvent by passing
 * the builder itself, so the event sees whatever values are set at that moment. Unset fields keep
 * their defaults: 0 for the page size and null for both collections. The setters store the
 * caller's set and list references as given.
 */
public abstract class ListFilterBuilder<T extends ListFilterBuilder<T>> extends PayloadBuilder<T, ExperimentEvent> {

    private int pageSize;
    private Set<Long> ids;
    private List<ListEntry> entries;

    public ListFilterBuilder(PayloadTypes types) {
        super(types);
    }

    public T setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setEntries(List<ListEntry> entries) {
        this.entries = entries;
        return self();
    }

    @Override
    public ExperimentEvent build() {
        return new ExperimentEvent(this);
    }

    /**
     * Static readers expose the private fields to code that holds only a raw builder.
     */
    static int pageSizeOf(ListFilterBuilder builder) {
        return builder.pageSize;
    }

    static Set idsOf(ListFilterBuilder builder) {
        return builder.ids;
    }

    static List entriesOf(ListFilterBuilder builder) {
        return builder.entries;
    }
}
