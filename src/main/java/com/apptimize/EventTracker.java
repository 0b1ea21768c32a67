package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class EventTracker implements EventSink {
    private static final String[] LoggerTag;

    static {
        String[] strings = new String[8];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        LoggerTag = strings;
    }

    // Reverses the XOR applied to the string constants above.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
    
    /**
     * Events held back while {@link #hasQueuedEvents} is set, until
     * {@link #applyFilter} decides which of them to keep.
     */
    private List<PayloadBuilder<?,?>> queue;
    /** True while new events are held in the queue. */
    private boolean hasQueuedEvents;

    final private EventSink delegate;

    volatile private boolean closed;

    /**
     * Token attached to stored events.
     */
    private String lastToken;
    /** Most recently requested token. */
    private String currentToken;

    /** Most recently read/created sequence number. */
    private long sequence;

    /** Count of stored events not yet uploaded. */
    private int storedCount;
    /**
     * True once the event limit was reached. No events are added until the
     * stored count drops to zero.
     */
    private boolean throttled;

    /**
     * Latch posted by flush() and released by releaseLatch().
     */
    private AtomicReference<CountDownLatch> pendingLatch;

    /**
     * Most recently assigned timestamp.
     */
    private long lastEventTime;

    /**
     * Most recently received user attribute set. {@code null} if not yet
     * received.
     */
    private Map<String,Object> attributes;

    /**
     * True if the last event processed was an error event.
     */
    private boolean inErrorState;

    final SdkCore owner;

    EventTracker(SdkCore owner) {
        this.owner = owner;

        this.delegate = this;

        this.closed = false;
        this.lastEventTime = 0L;
        this.sequence = 0L;
        this.storedCount = 0;
        this.throttled = false;
        this.lastToken = this.currentToken = null;
        this.pendingLatch = new AtomicReference<CountDownLatch>(null);
        this.inErrorState = false;
        this.hasQueuedEvents = false;
        queue = new ArrayList<PayloadBuilder<?,?>>();

        initialize();
    }

    /**
     * Marks the tracker closed and closes the store, once.
     */
    @Override
    synchronized public void close() {
        if (!closed) {
            closed = true;
            owner.store.stop();
        }
    }

    @Override
    synchronized public boolean isClosed() {
        return closed;
    }

    /**
     * Posts a latch task to the dispatcher unless a latch is already pending.
     */
    @Override
    public void flush() {
        final CountDownLatch latch = new CountDownLatch(1);
        if (pendingLatch.compareAndSet(null, latch)) {
            owner.dispatcher.post(new ReleaseLatchTask(this, latch));
        }
    }

    @Override
    public void releaseLatch() {
        final CountDownLatch latch = pendingLatch.getAndSet(null);
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public void onTokenChanged(final String token) {
        owner.dispatcher.post(new TokenChangeTask(this, token));
    }

    private void updateToken(final String token) {
        if (closed) {
            return;
        }
        currentToken = token;
        if (!ValueComparator2.equalsNullSafe(lastToken, currentToken) && canAddEvents(2)) {
            final StringValueBuilder stringEv = StringPayload.create();
            stringEv.setValue(currentToken);
            owner.attachContext(stringEv);
            storeEvent(stringEv);

            final String oldToken = lastToken;
            lastToken = currentToken;

            final NameFilterBuilder clearEv = NamePayload.create();
            clearEv.setName(oldToken);
            owner.attachContext(clearEv);
            storeEvent(clearEv);
        }
    }

    private void initialize() {
        if (owner.state.getRuntime().isEnabled()) {
            owner.dispatcher.post(new SessionFlushTask(this));
        }
    }

    /**
     * Restores sequence, time, attributes, count and token from the stored
     * state, if there is any.
     */
    private void loadState() {
        final StrictMode.ThreadPolicy priorPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final Session reader = owner.holder.getDatabase().createStore();
            try {
                final JSONObject lastEvent = reader.getJson();
                final int count = reader.size();
                reader.flush();
                if (lastEvent != null) {
                    sequence = ActionPayload.readSequence(lastEvent);
                    lastEventTime = ActionPayload.timestampOf(lastEvent);
                    attributes = Collections.unmodifiableMap(new HashMap<String, Object>(ActionPayload.readAttributes(lastEvent)));
                    storedCount = count;
                    lastToken = ActionPayload.readToken(lastEvent);
                    currentToken = lastToken;
                }
            } catch (JSONException e) {
                Logger.logErrorForcedThrowable(SdkCore.TAG, LoggerTag[0], e);
            } finally {
                reader.reset();
            }
        } finally {
            StrictMode.setThreadPolicy(priorPolicy);
        }
    }

    @Override
    public void onEvent(final PayloadBuilder<?,?> event, EventPriority priority) {
        owner.dispatcher.post(new EntryAddTask(this, event, priority));
    }

    @Override
    public void onSetUpdated(Set<Long> value) {
        owner.dispatcher.post(new WhitelistApplyTask(this, value));
    }


    @Override
    public void flushNow() {
        owner.dispatcher.post(new SessionStartTask(this));
    }



    @Override
    public void onBatchSent(List<JSONObject> batch, HttpURLConnection conn) {
        owner.dispatcher.post(new PostEntriesTask(this, batch, conn));
    }

    /**
     * Dispatcher-thread only
     */

    private void processEvent(PayloadBuilder<?,?> event, EventPriority priority) {
        owner.state.getRuntime().assertOnThread();

        if (closed) {
            return;
        }

        checkAttributes(event);

        final boolean errorState = (event.getPayloadType() == PayloadTypes.ERROR);
        if (errorState && inErrorState) {
            Logger.logDebug(SdkCore.TAG, LoggerTag[2]);
            return;
        }
        inErrorState = errorState;

        if (!canAddEvents(2)) {
            return;
        }

        checkGap(event);

        storeEvent(event);
        if (priority == EventPriority.IMMEDIATE) {
            owner.store.notifyUpdated();
        }
    }

    private void storeEvent(final PayloadBuilder<?,?> event) {
        event.setToken(lastToken);
        assignTimestamp(event);
        if (hasQueuedEvents) {
            queue.add(event);
            if (!ActionPayload.flag) {
                return;
            }
        }

        assignSequence(event);
    }

    private void assignSequence(final PayloadBuilder<?,?> event) {
        event.setSequence(sequence + 1L);
        sequence++;

        owner.store.enqueue(event.toBaseEvent());
        storedCount++;
    }

    /**
     * Keeps timestamps increasing: uses the event's creation time when it is
     * newer than the last timestamp, otherwise the last timestamp plus one.
     */
    private void assignTimestamp(PayloadBuilder<?,?> event) {
        if (event.getCreatedTime() > lastEventTime) {
            event.setTimestamp(event.getCreatedTime());
            lastEventTime = event.getCreatedTime();
            if (!ActionPayload.flag) {
                return;
            }
        }
        event.setTimestamp(lastEventTime + 1L);
        lastEventTime += 1L;
    }

    /**
     * Compare attributes with the most recently received set and log an error
     * if they're different.
     */
    private void checkAttributes(PayloadBuilder<?,?> attrEv) {
        owner.state.getRuntime().assertOnThread();

        final Map<String, Object> assignAttrs = attrEv.getAttributes();
        if (null != attributes && !ValueComparator2.mapsEqual(assignAttrs, attributes)
                && attrEv.getPayloadType() != PayloadTypes.ATTRIBUTE_CHANGE) {
            Logger.logErrorLocal(SdkCore.TAG, LoggerTag[1]);
        }
        attributes = assignAttrs;
    }


    /**
     * Returns whether numEventsToAdd more events fit under the limit, counting
     * stored and queued events. The first time the limit is exceeded a limit
     * event is stored and the tracker becomes throttled.
     */
    private boolean canAddEvents(int numEventsToAdd) {
        int queuedEvents = storedCount + queue.size();
        if (throttled || queuedEvents + numEventsToAdd > 1000) {
            if (throttled) { // beyond limit
                return false;
            } else {
                // As soon as we've reached the threshold, we record
                // the fact that we are throttling
                final LimitFilterBuilder limitEvent = IntPayload.create();
                owner.attachContext(limitEvent);
                limitEvent.setLimit(queuedEvents);
                storeEvent(limitEvent);
                throttled = true;
                return false;
            }
        }
        return true;
    }

    /**
     * Stores a gap event and moves {@link #lastEventTime} back to just before
     * createdTime.
     * @param createdTime creation time of the event that showed the gap
     * @param elapsedTime elapsed time of that event
     */
    private void recordGap(long createdTime, long elapsedTime) {
        if (closed) {
            return;
        }

        final LongFilterBuilder gapEvent = LongRangePayload.create();
        owner.attachAttributes(gapEvent);
        gapEvent.setCreatedTime(createdTime);
        gapEvent.setElapsedTime(elapsedTime);
        gapEvent.setDeviceId(owner.deviceId);

        final long eventTime = lastEventTime + 1;
        lastEventTime = createdTime - 1;
        gapEvent.setStartTime(eventTime).setEndTime(createdTime);

        storeEvent(gapEvent);
    }

    /**
     * Records a gap event when the event was created at least a minute before
     * the last assigned timestamp.
     * @param event Event to be processed.
     */
    private void checkGap(final PayloadBuilder<?,?> event) {
        if (event.getCreatedTime() <= lastEventTime - 60000L) {
            recordGap(event.getCreatedTime(), event.getElapsedTime());
        }
    }

    public void handleBatch(List<JSONObject> batch, HttpURLConnection resp) {
        final boolean debug = ActionPayload.flag;
        owner.state.getRuntime().assertOnThread();
        if (batch.size() == 0) {
            return;
        }

        final boolean wasThrottled = throttled;
        boolean committed = false;
        final StrictMode.ThreadPolicy priorPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final StoreProvider provider = owner.holder.getDatabase();
            synchronized (owner.store) {
                final EventWriter writer = provider.createAdapter();
                try {
                     writer.deleteSent(batch);
                     storedCount = writer.count() + owner.store.size();
                     // Unthrottle if appropriate:
                     if (storedCount == 0) {
                         throttled = false;
                     }
                     if (canAddEvents(1)) {
                         storeEvent(buildHeaderEvent(batch, resp));
                     }
                     if (!ValueComparator2.equalsNullSafe(currentToken, lastToken)) {
                         updateToken(currentToken);
                     }
                     owner.store.flushTo(writer);
                     writer.commit();
                     committed = true;
                } finally {
                    writer.release();
                    if (committed) {
                        owner.store.clear();
                        if (debug) {
                            throttled = wasThrottled;
                        }
                    } else {
                        throttled = wasThrottled;
                    }
                    storedCount = owner.countEvents();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(priorPolicy);
        }
    }

    /**
     * Dispatcher-thread only.
     */
    private PayloadBuilder<?,?> buildHeaderEvent(List<JSONObject> batch, HttpURLConnection resp) {
        owner.state.getRuntime().assertOnThread();
        long firstSequence = -1, lastSequence = -1;
        try {
            firstSequence = ActionPayload.readSequence(batch.get(0));
            lastSequence = ActionPayload.readSequence(batch.get(batch.size() - 1));
        } catch (JSONException e) {
            Logger.logErrorForcedThrowable(SdkCore.TAG, LoggerTag[5], e);
        }
        long serverTime = -1;
        String responseTime = resp.getHeaderField(LoggerTag[7]);
        if (null != responseTime) {
            try {
                serverTime = (new SimpleDateFormat(LoggerTag[3])).parse(responseTime).getTime();
            } catch (ParseException e) {
                Logger.logErrorThrowable(SdkCore.TAG, LoggerTag[6] + responseTime, e);
                if (ActionPayload.flag) {
                    Logger.logInfo(SdkCore.TAG, LoggerTag[4]);
                }
            }
        } else {
            Logger.logInfo(SdkCore.TAG, LoggerTag[4]);
        }

        final TimeRangeEventBuilder<?> serverResponse = TimeRangeEvent.create();
        owner.attachContext(serverResponse);
        return serverResponse.
                setServerTime(serverTime).
                setFirstSequence(firstSequence).
                setLastSequence(lastSequence);
    }

    /**
     * Stores the queued events whose key is absent or among activeExperimentIds
     * and stops queueing.
     */
    private void applyFilter(Set<Long> activeExperimentIds) {
        final boolean debug = ActionPayload.flag;
        if (!hasQueuedEvents) {
            // Queue already processed.
            return;
        }

        hasQueuedEvents = false;
        for (final PayloadBuilder<?,?> event : queue) {
            final Long experimentId = event.getKey();
            if (null == experimentId || activeExperimentIds.contains(experimentId) || debug) {
                assignSequence(event);
                if (debug) {
                    break;
                }
            }
        }
        queue.clear();

        owner.store.notifyUpdated();
    }

    private Handler handler = null;

    private void ensureHandler() {
        if (!SdkCore.enabled) {
            return;
        }
        if (null == handler) {
            final LooperThread looperThread = new LooperThread(this);
            looperThread.start();
            handler = new Handler(looperThread.getLooper());
        }

        // Block the caller until the posted task has run
        final CountDownLatch waitForInit = new CountDownLatch(1);
        handler.post(new HandlerPostTask(this, waitForInit));
        try {
            waitForInit.await();
        } catch (InterruptedException e) {
            // bury this
        }
    }

    // Static access for the posted tasks.

    static void runEnsureHandler(EventTracker tracker) {
        tracker.ensureHandler();
    }

    static AtomicReference getPendingLatch(EventTracker tracker) {
        return tracker.pendingLatch;
    }

    static void runUpdateToken(EventTracker tracker, String token) {
        tracker.updateToken(token);
    }

    static void runProcessEvent(EventTracker tracker, PayloadBuilder event, EventPriority priority) {
        tracker.processEvent(event, priority);
    }

    static void runLoadState(EventTracker tracker) {
        tracker.loadState();
    }

    static boolean setHasQueuedEvents(EventTracker tracker, boolean value) {
        tracker.hasQueuedEvents = value;
        return value;
    }

    static void runApplyFilter(EventTracker tracker, Set set) {
        tracker.applyFilter(set);
    }

    static EventSink getDelegate(EventTracker tracker) {
        return tracker.delegate;
    }
}
