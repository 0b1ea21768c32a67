/*
 * Holds the parameters of one request for the RequestDispatcher passed in as owner. The
 * one-argument constructor builds a default request: Mode.DEFAULT, request id 0, all flags false
 * and every other reference null. The full constructor stores each argument as given. Both record
 * a construction time. Only userAttributes and anonymous are non-final, so they are the only
 * fields that can change after construction.
 */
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

    /**
     * Taken from System.nanoTime, so it is only good for measuring elapsed time against other
     * nanoTime readings in the same process, not as a wall-clock date.
     */
    final long  timestamp;
    final LoadOptions options;

    final String contextKey;

    final ApptimizeConfig config;

    final RequestDispatcher owner;

    Variant2(RequestDispatcher owner) {
        this.owner = owner;

        this.mode = Mode.DEFAULT;
        // The default request gets id 0 rather than null, so code that unboxes requestId does not
        // fail on a default instance.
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

    Variant2(RequestDispatcher owner, Mode mode, Integer requestId, ApptimizeConfig config, boolean immutable, String userId,
             String userAttributes,
             boolean anonymous, Scope scope, Set<Long> tags, Set<Long> filter, boolean shouldClear, LoadOptions options,
             String contextKey,
             Map<Integer, Integer> metadata) {

        this.owner = owner;

        this.mode = mode;
        this.requestId = requestId;
        this.config = config;
        this.immutable = immutable;
        this.userId = userId;
        this.userAttributes = userAttributes;
        this.anonymous = anonymous;
        this.scope = scope;
        this.tags = tags;
        this.filter = filter;
        this.shouldClear = shouldClear;
        this.options = options;
        this.contextKey = contextKey;
        this.metadata = metadata;
        this.timestamp = System.nanoTime();
    }

}
