package com.apptimize;

import java.util.Map;
import java.util.Set;

class Variant2 {

    final Mode mode;

    final String name;

    String label;

    boolean active;

    final Scope scope;

    final Set<Long> ids;

    final Set<Long> excludedIds;

    final boolean shared;

    final Map<Integer, Integer> counts;

    final Integer priority;

    final boolean reset;

    final long  startNanos;
    final LoadOptions origin;

    final String tag;

    final ApptimizeConfig target;

    final RequestDispatcher owner;

    Variant2(RequestDispatcher owner) {
        this.owner = owner;

        this.mode = Mode.DEFAULT;
        this.priority = 0;
        this.target = null;
        this.name = null;
        this.label = null;
        this.active = false;
        this.scope = null;
        this.ids = null;
        this.excludedIds = null;
        this.reset = false;
        this.origin = null;
        this.tag = null;
        this.shared = false;
        this.counts = null;
        this.startNanos = System.nanoTime();
    }

    Variant2(RequestDispatcher owner, Mode mode, Integer priority, ApptimizeConfig target, boolean push, String name,
             String label,
             boolean active, Scope scope, Set<Long> ids, Set<Long> excludedIds, boolean reset, LoadOptions origin,
             String tag,
             Map<Integer, Integer> counts) {

        this.owner = owner;

        this.mode = mode;
        this.priority = priority;
        this.target = target;
        this.shared = push;
        this.name = name;
        this.label = label;
        this.active = active;
        this.scope = scope;
        this.ids = ids;
        this.excludedIds = excludedIds;
        this.reset = reset;
        this.origin = origin;
        this.tag = tag;
        this.counts = counts;
        this.startNanos = System.nanoTime();
    }

}
