package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects an id set and a list of entries and builds an IdListPayload from the builder itself.
 * Both stay null until set, and the setters keep the caller's references rather than copies.
 */
public abstract class SetListFilterBuilder<T extends SetListFilterBuilder<T>> extends PayloadBuilder<T, IdListPayload> {

    private Set<Long> ids;
    private List<ListEntry> entries;

    public SetListFilterBuilder(PayloadTypes types) {
        super(types);
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setEntries(List<ListEntry> entries) {
        this.entries = entries;
        return self();
    }

    public T setParams(Map<String, Object> params) {
        return self();
    }

    @Override
    public IdListPayload build() {
        return new IdListPayload(this);
    }

    /**
     * Static readers give raw-typed access to the private ids and entries.
     */
    static Set idsOf(SetListFilterBuilder builder) {
        return builder.ids;
    }

    static List entriesOf(SetListFilterBuilder builder) {
        return builder.entries;
    }
}
