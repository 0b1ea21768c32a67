/*
 * Runs experiment-configuration requests one at a time on a background drain. enqueue puts a
 * request on a lock-free queue and starts a DrainTask when no drain is running. drainQueue folds
 * bursts of queued requests into one batch through mergeRequests, and publishResult turns that
 * batch into a DispatchResult through fetchRemote or reuseCached. Both paths pass the config
 * through the lifecycle handlers in runChecks. buildResult then runs the matcher pipelines to
 * resolve variants and build a ConfigSnapshot. Two ExperimentCache instances are the shared state,
 * activeCache says which one is in use, SWITCH and RESTORE requests move that pointer, and results
 * reach the main thread through dispatch.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class RequestDispatcher
{
    /**
     * Handlers consulted by runChecks; each one gets a callback, and runChecks blocks until every
     * one has counted down the shared latch.
     */
    private final List<LifecycleCallbacks> handlers;

    private final Clock clock;
    private final VariantAssigner assigner;
    /**
     * initialCache is where UPDATE requests store their root, and it is the cache that RESTORE
     * points activeCache back to.
     */
    private final ExperimentCache initialCache;
    /**
     * cache is the other store; SWITCH points activeCache at it, and RESTORE and clearCache empty
     * it.
     */
    private final ExperimentCache cache;
    private final String deviceId;
    private final String appId;
    private final SdkContext config;
    private final EventRecorder storage;

    /**
     * Holds the snapshot from the most recent successful result; publishResult swaps in the new
     * one and compares it with the previous one.
     */
    private final AtomicReference<ConfigSnapshot> currentResult =
        new AtomicReference<>();
    /**
     * A copy-on-write list, so a listener added while results are being delivered does not disturb
     * an iteration already in progress.
     */
    final List<ResultListener> observers =
        new CopyOnWriteArrayList<>();

    /**
     * Points at whichever of the two caches is in use; reads of roots, freshness flags and stored
     * configs all go through it, so they follow any swap made by a batch.
     */
    private final AtomicReference<ExperimentCache> activeCache;
    /**
     * Requests waiting for the drain; enqueue adds to the tail and drainQueue polls from the head,
     * so requests are merged in arrival order.
     */
    private final ConcurrentLinkedQueue<Variant2> pending =
        new ConcurrentLinkedQueue<>();
    /**
     * True while a DrainTask has been scheduled and has not yet found the queue empty; it keeps at
     * most one drain running per dispatcher.
     */
    private final AtomicBoolean draining =
        new AtomicBoolean(false);

    public RequestDispatcher(
        SdkContext config,
        ExperimentCache initialCache,
        ExperimentCache cache,
        List<LifecycleCallbacks> handlers,
        Clock clock,
        VariantAssigner assigner,
        String appId,
        String deviceId,
        EventRecorder storage)
    {
        this.activeCache = new AtomicReference<>();
        this.initialCache = initialCache;
        this.cache = cache;

        // Starts on initialCache; the check below may move the pointer before the constructor
        // returns.
        this.activeCache.set(this.initialCache);

        this.handlers = handlers;
        this.clock = clock;
        this.assigner = assigner;
        this.appId = appId;
        this.deviceId = deviceId;
        this.config = config;
        this.storage = storage;

        ExperimentRoot storedRoot = cache.getRoot();

        // a stored root makes the second cache the active one
        if (storedRoot != null)
        {
            // When the second cache already holds a root, activeCache is swapped to it and the
            // cache that DeviceIdentity.swap returns is cleared.
            DeviceIdentity.swap(this.activeCache, cache).clear();
        }
    }

    /**
     * Listeners can be added at any time, including while a drain is in progress.
     */
    public void addObserver(ResultListener listener)
    {
        this.observers.add(listener);
    }

    /**
     * enqueue is synchronized on the same monitor that drainQueue holds when it finds the queue
     * empty and resets draining. So a request is either polled by the running drain or sees
     * draining as false and schedules a new DrainTask; it cannot be stranded between the two.
     */
    public synchronized void enqueue(
        Mode mode,
        Integer requestId,
        ApptimizeConfig newRoot,
        boolean immutable,
        String userId,
        String userAttributes,
        boolean anonymous,
        Scope scope,
        Set<Long> tags,
        Set<Long> filter,
        boolean flag,
        LoadOptions options,
        String contextKey,
        Map<Integer, Integer> metadata)
    {
        Variant2 req = new Variant2(
            this,
            mode,
            requestId,
            newRoot,
            immutable,
            userId,
            userAttributes,
            anonymous,
            scope,
            tags,
            filter,
            flag,
            options,
            contextKey,
            metadata);

        this.pending.add(req);

        // Only the caller that flips draining from false to true schedules a task; later callers
        // just leave their request on the queue for that task.
        if (this.draining.compareAndSet(false, true))
        {
            ThreadPools.executor.execute(
                new DrainTask(this));
        }
    }

    /**
     * Empties the second cache without moving activeCache, so if that cache is active, later reads
     * see it empty.
     */
    public void clearCache()
    {
        this.cache.clear();
    }

    /**
     * Body of the background drain. It takes one request, keeps folding newly queued requests into
     * a batch while more keep arriving, publishes the batch, and repeats until the queue is empty.
     * Any Throwable is rethrown without wrapping.
     */
    final void drainQueue()
    {
        try
        {
            boolean flag = ActionPayload.flag;

            while (true)
            {
                Variant2 next;

                synchronized (this)
                {
                    // The empty check and the reset of draining happen under the lock that enqueue
                    // holds, so a concurrent enqueue cannot add a request after this poll fails
                    // and still see draining as true.
                    next = this.pending.poll();

                    if (next == null)
                    {
                        this.draining.set(false);
                        return;
                    }
                }

                // The first request is merged into a fresh empty Variant2 rather than used
                // directly, so it goes through the same mode conversion and field rules as every
                // later request in the batch.
                Variant2 batch = mergeRequests(new Variant2(this), next);

                while (true)
                {
                    // The batch closes only when the queue is empty and DeviceIdentity.timeDelta
                    // from the newest merged request's timestamp to now has reached 100000; until
                    // then the loop keeps absorbing requests and sleeping.
                    if (this.pending.peek() == null
                        && DeviceIdentity.timeDelta(
                            next.timestamp,
                            System.nanoTime()) >= 100000L)
                    {
                        break;
                    }

                    // fold every request queued meanwhile into the batch
                    while (this.pending.peek() != null)
                    {
                        next = this.pending.poll();
                        batch = mergeRequests(batch, next);

                        if (flag)
                        {
                            break;
                        }
                    }

                    // The delta is measured from the timestamp of the latest request folded in, so
                    // each new arrival resets the reference point for the sleep.
                    long wait = DeviceIdentity.timeDelta(
                        next.timestamp,
                        System.nanoTime());

                    if (wait > 0)
                    {
                        // Thread.sleep takes milliseconds plus a nanosecond part of 0 to 999999,
                        // so the delta is split. For example, 2500000 gives millis 2 and nanos
                        // 500000.
                        long millis = wait / 1000000L;
                        long nanos = wait - millis * 1000000L;

                        try
                        {
                            // An interrupt only cuts the sleep short; the loop then re-checks the
                            // queue and the delta.
                            Thread.sleep(millis, (int)nanos);
                        }
                        catch (InterruptedException ignore) {}
                    }

                    if (flag)
                    {
                        break;
                    }
                }

                publishResult(batch);
            }
        }
        catch (Throwable t)
        {
            // drainQueue declares no checked exceptions, so a checked Throwable is passed through
            // rethrowUnchecked and leaves this method unwrapped.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Combines the batch so far with one incoming request and returns the new batch. UPDATE,
     * SWITCH and RESTORE act on the caches right away, and where the batch goes on they become
     * APPLY. Most other fields come from the incoming request, with the exceptions noted below.
     */
    private Variant2 mergeRequests(
        Variant2 previous,
        Variant2 incoming)
    {
        Logger.logDebugLocal(logTag, messages[6] + incoming.requestId);

        Mode mode = incoming.mode;
        ApptimizeConfig root = null;
        boolean immutable = incoming.immutable;
        Set<Long> tags = incoming.tags;
        Set<Long> filter = incoming.filter;

        switch (incoming.mode)
        {
            case UPDATE:
            {
                ExperimentRoot newRoot = new ExperimentRoot(
                    this.deviceId,
                    incoming.userId,
                    incoming.userAttributes,
                    this.config.getAppInfo().getVersionName(),
                    this.config.getAppInfo().getVersionCode(),
                    incoming.config,
                    incoming.tags,
                    incoming.filter,
                    DeviceIdentity.currentTime(),
                    incoming.immutable);

                // UPDATE always stores the new root in initialCache, even when that cache is not
                // the active one.
                this.initialCache.setRoot(newRoot);

                // When the second cache is active, the update only persists and leaves the batch
                // as it was, so nothing is published for it.
                if (this.activeCache.get() != this.initialCache)
                {
                    Logger.logDebugLocal(logTag, messages[7]);
                    return previous;
                }

                mode = Mode.APPLY;
                root = incoming.config;
                break;
            }
            case SWITCH:
            {
                // SWITCH points activeCache at the second cache, then clears and flushes the cache
                // that DeviceIdentity.swap returns before the batch is applied.
                ExperimentCache targetCache =
                    DeviceIdentity.swap(this.activeCache, this.cache);

                Logger.logInfo(
                    logTag, messages[5]);

                targetCache.clear();
                targetCache.flush();

                mode = Mode.APPLY;
                root = incoming.config;
                break;
            }
            case RESTORE:
            {
                // RESTORE empties the second cache before pointing activeCache back at
                // initialCache. Config, immutability, tags and filter are then taken from the root
                // held by the cache that swap returns.
                this.cache.clear();

                ExperimentRoot sourceRoot =
                    DeviceIdentity.swap(this.activeCache, this.initialCache).getRoot();

                mode = Mode.APPLY;

                // With no stored root, root stays null and immutable false, while tags and filter
                // keep the incoming request's values; fetchRemote later returns null for a null
                // config.
                root = sourceRoot != null
                    ? (ApptimizeConfig)sourceRoot.getConfig()
                    : null;

                immutable = sourceRoot != null
                    ? sourceRoot.getImmutable().booleanValue()
                    : false;

                tags = sourceRoot != null
                    ? sourceRoot.getTags()
                    : tags;

                filter = sourceRoot != null
                    ? sourceRoot.getFilter()
                    : filter;
                break;
            }
            case APPLY:
            case REAPPLY:
            case NONE:
            {
                // Once a batch is APPLY it stays APPLY, so a full fetch is never downgraded. For
                // example, APPLY then REAPPLY stays APPLY, while a batch in another mode takes on
                // REAPPLY or NONE from the incoming request.
                mode = previous.mode == Mode.APPLY
                    ? Mode.APPLY
                    : incoming.mode;

                root = incoming.config;
                break;
            }
            default:
                break;
        }

        Logger.logDebugLocal(logTag, messages[4] + mode);

        Integer key = incoming.requestId;

        // A null or empty incoming user id keeps the batch's earlier one. User attributes, by
        // contrast, are taken from the incoming request even when they are null.
        String userId = incoming.userId != null && !incoming.userId.isEmpty()
            ? incoming.userId
            : previous.userId;

        String userInfo = incoming.userAttributes;

        // Anonymity is sticky: if any request in the batch was anonymous, the merged batch is too.
        boolean anonymous = previous.anonymous || incoming.anonymous;

        // A null incoming scope keeps the batch's earlier scope; shouldClear, options, contextKey
        // and metadata are always replaced by the incoming request's values.
        Scope merged = incoming.scope != null
            ? incoming.scope
            : previous.scope;

        boolean shouldClear = incoming.shouldClear;
        LoadOptions options = incoming.options;
        String contextKey = incoming.contextKey;

        return new Variant2(
            this,
            mode,
            key,
            root,
            immutable,
            userId,
            userInfo,
            anonymous,
            merged,
            tags,
            filter,
            shouldClear,
            options,
            contextKey,
            incoming.metadata);
    }

    /**
     * Produces a result for a merged batch by its mode and dispatches it. Every path ends in a
     * dispatch for the request id, so listeners hear about each published batch even when no
     * result was built.
     */
    private void publishResult(Variant2 request)
    {
        boolean flag = ActionPayload.flag;
        DispatchResult result = null;

        Logger.logDebugLocal(logTag, messages[0] + request.requestId);

        switch (request.mode)
        {
            // Cache-changing modes are normally turned into APPLY by mergeRequests; they reach
            // here when an UPDATE was absorbed, and then they are only logged.
            case UPDATE:
            case SWITCH:
            case RESTORE:
            {
                Logger.logInfo(logTag, messages[3] + request.mode);
                break;
            }
            case APPLY:
            {
                result = fetchRemote(
                    request);
                break;
            }
            case REAPPLY:
            {
                result = reuseCached(
                    request);
                break;
            }
            case NONE:
            {
                if (flag)
                {
                    Logger.logInfo(logTag, messages[3] + request.mode);
                }
                break;
            }
            default:
                break;
        }

        if (result != null)
        {
            // getAndSet publishes the new snapshot and returns the old one in one atomic step, so
            // the comparison below is against exactly the snapshot it replaced.
            ConfigSnapshot old = this.currentResult.getAndSet(result.snapshot);

            boolean boundChanged;
            boundChanged = result.snapshot != old;

            // The snapshot is passed only when it differs by reference from the previous one;
            // otherwise listeners get null and the remaining scope alone.
            dispatch(
                request.requestId.intValue(),
                result.scope,
                this.activeCache.get().isFresh(),
                boundChanged
                    ? result.snapshot
                    : null,
                request.metadata);

            Logger.logVerboseForced(
                logTag, messages[2] + ConfigSnapshot.toJsonString(this.currentResult.get()));

            Logger.logInfoForced(
                logTag, messages[1]);

            if (!flag)
                return;
        }

        // When fetchRemote or reuseCached gave no result, listeners still get a dispatch with null
        // scope and null snapshot.
        dispatch(
            request.requestId.intValue(),
            null,
            this.activeCache.get().isFresh(),
            null,
            request.metadata);
    }

    /**
     * Handles an APPLY batch. It builds a new ExperimentRoot from the request, decides whether the
     * stored config should win over it, runs the FETCHED checks, and builds the result from
     * whichever config won.
     */
    private DispatchResult fetchRemote(
        Variant2 request)
    {
        ApptimizeConfig config;

        if (request.config == null)
        {
            Logger.logDebug(logTag, messages[15]);
            return null;
        }

        ExperimentCache cache = this.activeCache.get();

        config = request.config;

        // The record stamps the request's config with device id, app version name and code, and
        // the current time, so it can be stored as the cache root.
        ExperimentRoot record = new ExperimentRoot(
            this.deviceId,
            request.userId,
            request.userAttributes,
            this.config.getAppInfo().getVersionName(),
            this.config.getAppInfo().getVersionCode(),
            config,
            request.tags,
            request.filter,
            DeviceIdentity.currentTime(),
            request.immutable);

        int incomingRank = config.getRevision();
        ExperimentRoot prior = cache.getRoot();

        // keep the stored config when it is newer or the same for the same user
        boolean useCached = !request.anonymous && prior != null && prior.getConfig() != null
            && (incomingRank < prior.getConfig().getRevision()
                || incomingRank == prior.getConfig().getRevision()
                    && DeviceIdentity.equal(record.getUserId(), prior.getUserId())
                    && DeviceIdentity.equal(record.getUserAttributes(), prior.getUserAttributes()));

        if (useCached)
        {
            Logger.logDebugLocal(logTag, messages[16]);
            config = (ApptimizeConfig)prior.getConfig();

            if (ActionPayload.flag)
            {
                Logger.logDebugLocal(logTag, messages[14]);
                cache.setRoot(record);
            }
        }
        else
        {
            Logger.logDebugLocal(logTag, messages[14]);
            cache.setRoot(record);
        }

        // If the checks fail, null is returned, and the cache root written above stays in place.
        if (!runChecks(
            LoadPriority.FETCHED,
            config,
            request.options))
        {
            Logger.logDebug(logTag, messages[13]);
            return null;
        }

        // This sets the incoming revision as the sequence number, but buildResult calls
        // withSequenceNumber again with the chosen config's revision, which is the prior one when
        // the stored config won.
        LoadOptions versionedOptions =
                request.options.withSequenceNumber(
                    incomingRank);

        return buildResult(
            config,
            request.scope,
            useCached ? prior : record,
            request.filter,
            request.shouldClear,
            versionedOptions,
            request.contextKey);
    }

    /**
     * Handles a REAPPLY batch by rebuilding a result from the active cache's stored root instead
     * of a request config. A missing root, or a stored config that is not an ApptimizeConfig,
     * gives null.
     */
    private DispatchResult reuseCached(Variant2 request)
    {
        ExperimentCache source = this.activeCache.get();
        ExperimentRoot stored = source.getRoot();

        if (stored == null)
        {
            Logger.logDebugForced(logTag, messages[8]);
            return null;
        }

        JsonAction newRoot = stored.getConfig();

        if (!(newRoot instanceof ApptimizeConfig))
        {
            Logger.logDebugForced(logTag, messages[9]);
            return null;
        }

        if (!runChecks(
            LoadPriority.CACHED,
            newRoot,
            request.options))
        {
            Logger.logDebug(logTag, messages[11]);
            return null;
        }

        Logger.logDebug(logTag, messages[10]);

        // The root is read again after runChecks, because the handlers may take time and the cache
        // can change meanwhile. A result is built only if the current root's revision is no newer
        // than the one checked. For example, checked 4 but now 6 gives null, and a root that has
        // become null also gives null.
        ExperimentRoot current = source.getRoot();

        if (current != null && current.getConfig() != null
            && current.getConfig().getRevision() <= newRoot.getRevision())
        {
            return buildResult(
                (ApptimizeConfig)newRoot,
                request.scope,
                stored,
                request.filter,
                request.shouldClear,
                request.options,
                request.contextKey);
        }
        return null;
    }

    /**
     * Resolves a config into a DispatchResult. It fixes the options (revision, variant
     * assignments, stored values), runs the simple pipeline when required and then the full
     * matcher pipeline, collects binding actions, and packs the outputs into a new Scope and
     * ConfigSnapshot.
     */
    private DispatchResult buildResult(
        ApptimizeConfig newRoot,
        Scope scope,
        ExperimentRoot root,
        Set<Long> flagged,
        boolean shouldClear,
        LoadOptions options,
        String contextKey)
    {
        boolean flag = ActionPayload.flag;

        // Copied so unassigned enrollments can be appended below without changing the incoming
        // scope.
        List<Enrollment> unassigned =
            new ArrayList<>(scope.getUnassigned());

        Map<Long, Enrollment> participating =
            scope.getParticipating();

        options = options.withSequenceNumber(
            newRoot.getRevision());

        // assign must run before getAssignments is read on the next statement, because the options
        // carry the assignments computed for this config's custom settings.
        this.assigner.assign(
            newRoot.getCustomSettings(),
            options);

        options = options
            .withAssignments(this.assigner.getAssignments())
            .withStoredValues(this.storage.getAll());

        Map<String, Variant> resolved =
            new HashMap<>();

        Map<String, Variant> simpleResolved =
            new HashMap<>();

        Map<String, Long> lookup =
            new HashMap<>();

        Map<Long, Enrollment> selected =
            new HashMap<>();

        Set<Long> visited =
            new HashSet<>();

        new HashSet<>();

        List<PathStep> applied =
            new ArrayList<>();

        Pipeline pipeline =
            Pipeline.create();

        // A null condition list counts as met (see allMatch). When this is false, no binding
        // action is added below, whatever the binding's own conditions.
        boolean allow = allMatch(
            newRoot.getConditions(),
            options);

        // With no flagged ids, or when the request asks to clear, the simple pipeline also fills
        // simpleResolved; the full pipeline below runs in either case.
        boolean forcedMode =
            flagged.isEmpty() || shouldClear;

        if (forcedMode)
        {
            setupSimplePipeline(
                newRoot,
                simpleResolved,
                lookup,
                applied,
                options,
                this.config);
        }

        // visibleKeys holds the keys that collectKeys gathers while visiting the config with the
        // flagged-id and options matchers.
        Set<String> visibleKeys = collectKeys(
            newRoot,
            flagged,
            options);

        setupPipeline(
            newRoot,
            participating,
            selected,
            resolved,
            visited,
            lookup,
            applied,
            pipeline,
            flagged,
            options,
            this.appId,
            contextKey,
            this.config);

        for (Binding rule : newRoot.getBindings())
        {
            // A binding's action is added when any of its any-conditions holds or all of its
            // all-conditions hold, and the root conditions allowed it. An empty all-conditions
            // list counts as met, so such a binding's action is added whenever allow is true.
            if ((anyMatch(
                rule.getAnyConditions(), options)
                || allMatch(
                    rule.getAllConditions(), options)) && allow)
            {
                applied.add(
                    rule.getAction());
            }

            if (flag)
            {
                break;
            }
        }

        // Participating enrollments that the full pipeline did not select are moved into the
        // unassigned list of the new scope.
        for (Map.Entry<Long, Enrollment> entry : participating.entrySet())
        {
            if (!selected.containsKey(
                entry.getKey()))
            {
                unassigned.add(
                    entry.getValue());
            }

            if (flag)
            {
                break;
            }
        }

        // The clock is given the pipeline's results once setupPipeline has finished visiting the
        // config.
        this.clock.update(
            pipeline.getResults());

        // The new scope holds the enrollments the pipeline selected and everything left
        // unassigned; -1L is passed as its third argument.
        Scope remaining =
            new Scope(
                selected,
                unassigned,
                -1L);

        ConfigSnapshot snapshot = new ConfigSnapshot(
            root,
            resolved,
            simpleResolved,
            lookup,
            visited,
            flagged,
            visibleKeys,
            applied,
            contextKey,
            this.activeCache.get().isFresh());

        return new DispatchResult(
            this,
            remaining,
            snapshot);
    }

    /**
     * Asks every handler to check the config at the given priority, then blocks the calling drain
     * thread until the latch reaches zero, and returns the shared pass flag. With no handlers the
     * latch starts at zero and the result is true.
     */
    private boolean runChecks(
        LoadPriority priority,
        JsonAction root,
        LoadOptions options)
    {
        boolean flag = ActionPayload.flag;

        CountDownLatch latch =
            new CountDownLatch(this.handlers.size());

        // passed starts true, so the result is false only when a callback clears it.
        AtomicBoolean passed =
            new AtomicBoolean(true);

        for (LifecycleCallbacks handler : this.handlers)
        {
            handler.check(
                priority,
                root,
                options,
                new SubprocessorLatchCallback(this, latch, passed));

            if (flag)
            {
                break;
            }
        }

        // wait for every handler to report back
        while (latch.getCount() > 0)
        {
            // An interrupt does not end the wait; the loop goes back to await until every handler
            // has counted down.
            try
            {
                latch.await();
                continue;
            }
            catch (InterruptedException ignore)
            {
                if (!flag)
                {
                    continue;
                }
            }

            break;
        }

        return passed.get();
    }

    /**
     * True as soon as one condition evaluates to TRUE; null results count as no match, and an
     * empty list gives false.
     */
    private static boolean anyMatch(
        List<Condition> required,
        LoadOptions options)
    {
        boolean flag = ActionPayload.flag;

        for (Condition condition : required)
        {
            Boolean result =
                condition.evaluate(options);

            if (result != null && result)
            {
                return true;
            }

            if (flag)
            {
                break;
            }
        }

        return false;
    }

    /**
     * A null list counts as met, as does an empty one; a condition that evaluates to null or FALSE
     * fails the whole list.
     */
    private static boolean allMatch(
        List<Condition> required,
        LoadOptions options)
    {
        boolean flag = ActionPayload.flag;

        if (required == null)
        {
            return true;
        }

        for (Condition condition : required)
        {
            Boolean result =
                condition.evaluate(options);

            if (result == null || !result)
            {
                return false;
            }

            if (flag)
            {
                break;
            }
        }

        return true;
    }

    /**
     * Visits the config with a KeyCollectingVisitor that carries a flagged-id matcher and an
     * options matcher, and returns the keys the collector gathered. The same two matchers are also
     * set on the collector.
     */
    private static Set<String> collectKeys(
        ApptimizeConfig root,
        Set<Long> flagged,
        LoadOptions options)
    {
        KeyCollector collector = new KeyCollector();

        IdSetMatcher idMatcher =
            new IdSetMatcher(flagged);

        collector.idMatcher = idMatcher;

        OptionsMatcher optionsMatcher =
            new OptionsMatcher(options);

        collector.optionsMatcher = optionsMatcher;

        MatcherVisitor visitor =
            new KeyCollectingVisitor(collector);

        visitor.addMatcher(
            idMatcher);

        visitor.addMatcher(
            optionsMatcher);

        root.accept(visitor);

        return collector.keys;
    }

    /**
     * Builds the full matcher graph and runs it over the config, filling the caller's maps, sets,
     * list and pipeline. ExperimentMatcher is the entry point; it passes work to a NodeMatcher,
     * whose output chains into the ExperimentCollector and then the PipelineMatcher.
     */
    private static void setupPipeline(
        ApptimizeConfig root,
        Map<Long, Enrollment> participating,
        Map<Long, Enrollment> selected,
        Map<String, Variant> targets,
        Set<Long> visited,
        Map<String, Long> lookup,
        List<PathStep> applied,
        Pipeline pipeline,
        Set<Long> flagged,
        LoadOptions options,
        String appId,
        String contextKey,
        SdkContext config)
    {
        ExperimentCollector collector = new ExperimentCollector(
            participating,
            selected,
            visited,
            targets,
            lookup,
            applied,
            config);

        // Created with null and given its collaborators below, before the traversal starts.
        NodeMatcher nodeMatcher =
            new NodeMatcher(null);

        PipelineMatcher pipelineMatcher =
            new PipelineMatcher(pipeline);

        MatcherChain downstream = new MatcherChain(
            collector,
            pipelineMatcher);

        MatcherChain upstream = new MatcherChain(
            nodeMatcher,
            downstream);

        OptionsMatcher optionsMatcher =
            new OptionsMatcher(options);

        TimeRangeMatcher timeMatcher =
            new TimeRangeMatcher();

        CompositeMatcher compoundMatcher =
            new CompositeMatcher();

        IdSetMatcher idMatcher =
            new IdSetMatcher(flagged);

        ModifierMatcher modifierMatcher =
            new ModifierMatcher();

        ExperimentMatcher rootMatcher = new ExperimentMatcher(
            appId,
            contextKey,
            upstream);

        rootMatcher.addMatcher(optionsMatcher);
        rootMatcher.addMatcher(idMatcher);
        rootMatcher.addMatcher(timeMatcher);
        rootMatcher.addMatcher(compoundMatcher);
        rootMatcher.addMatcher(modifierMatcher);

        // wire the matchers to each other
        compoundMatcher.timeMatcher = timeMatcher;
        compoundMatcher.optionsMatcher = optionsMatcher;
        compoundMatcher.idMatcher = idMatcher;

        timeMatcher.experimentMatcher = rootMatcher;

        nodeMatcher.optionsMatcher = optionsMatcher;
        nodeMatcher.idMatcher = idMatcher;
        nodeMatcher.compositeMatcher = compoundMatcher;

        pipelineMatcher.compositeMatcher = compoundMatcher;

        collector.modifierMatcher = modifierMatcher;
        collector.compositeMatcher = compoundMatcher;

        root.accept(rootMatcher);
    }

    /**
     * Lighter pass used by buildResult when nothing is flagged or a clear is requested. It visits
     * the config with an options matcher and a pass-through matcher, and fills the given targets,
     * lookup and applied list through a SimpleCollector.
     */
    private static void setupSimplePipeline(
        ApptimizeConfig root,
        Map<String, Variant> targets,
        Map<String, Long> lookup,
        List<PathStep> applied,
        LoadOptions options,
        SdkContext config)
    {
        SimpleCollector collector =
            new SimpleCollector(
                targets,
                lookup,
                applied,
                config);

        PassThroughMatcher filler =
            new PassThroughMatcher();

        collector.passThroughMatcher = filler;

        OptionsMatcher optionsMatcher =
            new OptionsMatcher(
                options);

        collector.optionsMatcher = optionsMatcher;

        // addMatcher returns the matcher itself, so the two matchers are attached in one chained
        // expression before the visit.
        root.accept(new SimpleMatcher(collector)
            .addMatcher(optionsMatcher)
            .addMatcher(filler));
    }

    /**
     * Hands the result to the main thread as a ResultDispatchTask, so listeners are called there
     * and not on the drain thread.
     */
    private void dispatch(
        int requestId,
        Scope remaining,
        boolean fresh,
        ConfigSnapshot newRoot,
        Map<Integer, Integer> metadata)
    {
        Logger.logDebugLocal(logTag, messages[12] + requestId);

        MainThreadPoster.post(logTag,
            new ResultDispatchTask(this, requestId, remaining, newRoot, metadata));
    }

    /**
     * T is inferred as RuntimeException at the call site, and the cast is erased at runtime, so
     * the original Throwable is thrown as is, checked or not. The declared return type lets
     * callers write throw and satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
    {
        throw (T)t;
    }

    /**
     * Log message table with 17 entries, filled once by the static block below and indexed by the
     * logging calls above.
     */
    private static final String[] messages;

    /**
     * The block fills the 17 slots in a chain of stages. Each stage turns one source string into a
     * string, interns it, stores it at the current index and moves to the next index. The first
     * pass (stage -1) writes slot 0, and stage 15 writes slot 16 and ends the loop. logTag is
     * assigned at the end.
     */
    static
    {
        String[] table = new String[17];
        String[] tableRef = table;
        int index = 0;
        String source = "";
        int stage = -1;

        decode: while (true)
        {
            int current = stage;
            char[] chars = source.toCharArray();
            int len = chars.length;
            int pos = 0;
            int limit = len;
            char[] buf = chars;
            int step = (len == 1) ? 0 : 1;

            while (true)
            {
                if (step == 0)
                {
                    char[] xorBuf = buf;
                    int k = pos;

                    while (true)
                    {
                        char ch = xorBuf[k];
                        int mask;

                        // Each character is combined with one of five masks chosen by its position
                        // modulo 5.
                        switch (pos % 5)
                        {
                            case 0:
                                mask = 79;
                                break;
                            case 1:
                                mask = 46;
                                break;
                            case 2:
                                mask = 67;
                                break;
                            case 3:
                                mask = 109;
                                break;
                            default:
                                mask = 111;
                                break;
                        }

                        xorBuf[k] = (char)(ch ^ mask);
                        pos++;

                        if (limit != 0)
                        {
                            break;
                        }

                        xorBuf = buf;
                        k = limit;
                    }

                    step = 1;
                    continue;
                }

                if (limit <= pos)
                {
                    // Interned once the position reaches the length, so each table entry is a
                    // canonical String instance.
                    String value = new String(buf).intern();

                    switch (current)
                    {
                        case 0:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 2;
                            source = "";
                            stage = 1;
                            continue decode;
                        case 1:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 3;
                            source = "";
                            stage = 2;
                            continue decode;
                        case 2:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 4;
                            source = "";
                            stage = 3;
                            continue decode;
                        case 3:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 5;
                            source = "";
                            stage = 4;
                            continue decode;
                        case 4:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 6;
                            source = "";
                            stage = 5;
                            continue decode;
                        case 5:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 7;
                            source = "";
                            stage = 6;
                            continue decode;
                        case 6:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 8;
                            source = "";
                            stage = 7;
                            continue decode;
                        case 7:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 9;
                            source = "";
                            stage = 8;
                            continue decode;
                        case 8:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 10;
                            source = "";
                            stage = 9;
                            continue decode;
                        case 9:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 11;
                            source = "";
                            stage = 10;
                            continue decode;
                        case 10:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 12;
                            source = "";
                            stage = 11;
                            continue decode;
                        case 11:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 13;
                            source = "";
                            stage = 12;
                            continue decode;
                        case 12:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 14;
                            source = "";
                            stage = 13;
                            continue decode;
                        case 13:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 15;
                            source = "";
                            stage = 14;
                            continue decode;
                        case 14:
                            tableRef[index] = value;
                            tableRef = table;
                            index = 16;
                            source = "";
                            stage = 15;
                            continue decode;
                        case 15:
                            tableRef[index] = value;
                            // Stage 15 writes the last slot, index 16, and leaves the outer loop.
                            break decode;
                        default:
                            // Taken first, with stage -1: writes slot 0 and starts the chain at
                            // stage 0 and index 1.
                            tableRef[index] = value;
                            tableRef = table;
                            index = 1;
                            source = "";
                            stage = 0;
                            continue decode;
                    }
                }

                step = 0;
            }
        }

        messages = table;
        logTag = RequestDispatcher.class.getSimpleName();
    }

    /**
     * Set to the class's simple name at the end of the static block and passed as the tag to every
     * log call in this class.
     */
    static final String logTag;

}
