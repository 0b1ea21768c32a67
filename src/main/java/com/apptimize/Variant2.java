package com.apptimize;

import java.util.Map;
import java.util.Set;

class Variant2 {

    final Mode mode;

    final String userId;

    String userAttributes;

    boolean anonymous;

    final Scope scope;

    final Set<Long> tags;

    final Set<Long> filter;

    final boolean immutable;

    final Map<Integer, Integer> metadata;

    final Integer requestId;

    final boolean shouldClear;

    final long  timestamp;
    final LoadOptions options;

    final String contextKey;

    final ApptimizeConfig config;

    final RequestDispatcher owner;

    Variant2(RequestDispatcher owner) {
        this.owner = owner;

        this.mode = Mode.DEFAULT;
        this.requestId = 0;
        this.config = null;
        this.userId = null;
        this.userAttributes = null;
        this.anonymous = false;
        this.scope = null;
        this.tags = null;
        this.filter = null;
        this.shouldClear = false;
        this.options = null;
        this.contextKey = null;
        this.immutable = false;
        this.metadata = null;
        this.timestamp = System.nanoTime();
    }

    Variant2(RequestDispatcher owner, Mode mode, Integer priority, ApptimizeConfig target, boolean push, String name,
             String label,
             boolean active, Scope scope, Set<Long> ids, Set<Long> excludedIds, boolean reset, LoadOptions origin,
             String tag,
             Map<Integer, Integer> counts) {

        this.owner = owner;

        this.mode = mode;
        this.requestId = priority;
        this.config = target;
        this.immutable = push;
        this.userId = name;
        this.userAttributes = label;
        this.anonymous = active;
        this.scope = scope;
        this.tags = ids;
        this.filter = excludedIds;
        this.shouldClear = reset;
        this.options = origin;
        this.contextKey = tag;
        this.metadata = counts;
        this.timestamp = System.nanoTime();
    }

}
