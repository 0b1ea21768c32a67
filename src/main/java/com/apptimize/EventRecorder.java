package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps track of state across multiple API calls.
 */
public class EventRecorder implements ImageSource {

    static final String TAG = EventRecorder.class.getSimpleName();

    private EventScheduler scheduler;
    private Experiment reporter;
    private SdkContext provider;

    AttributeStore attributeStore = new AttributeStore();

    private AtomicInteger requestCount = new AtomicInteger(0);
    private AtomicInteger completedCount = new AtomicInteger(0);

    public EventRecorder(final DataStore cache, final SdkContext provider) {
        scheduler = new EventScheduler(this, cache, provider);
        this.provider = provider;
        scheduler.addHandler(EventScheduler.DEFAULT_TYPE, new StartHandler(this));
        scheduler.addHandler(EventScheduler.DEFAULT_TYPE, new StopHandler(this));
        reporter = new LoaderFactory(this).create(provider.getSettings());
        this.start();
    }

    @Override
    public synchronized void start() {
        scheduler.start();
    }

    @Override
    public void stop() {
        provider.getSettings().sync();
        requestCount.incrementAndGet();
        scheduler.stop();
        Logger.logDebugLocal(TAG, strings[1] + completedCount.get());
    }

    @Override
    public synchronized void flush() {
        provider.getSettings().sync();
        reporter.send(getTimestamp());
        completedCount.incrementAndGet();
        Logger.logDebugLocal(TAG, strings[0] + completedCount.get());
    }

    /**
     * Wait until all submitted requests are completed, or until the waiting thread is interrupted.
     */
    public void waitForPending() {
        while (completedCount.get() < requestCount.get()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            }

        }
    }

    /**
     * Get timestamp of last data object
     *
     * @return timestamp
     */
    public long getTimestamp() {
        if (!provider.getSettings().isActive()) {
            return 0;
        }
        return ArgChecks.timestampOf(attributeStore.getAll());
    }

    /**
     * Puts a new event in the event chain.
     *
     * @param event     the event to be recorded
     * @param unique    if the event is unique in the chain
     * @param arguments the arguments to be recorded for the event
     * @return if we want to persist
     */
    protected synchronized boolean recordEvent(Namespace event, boolean unique, final Map<String, Object> arguments) {
        Map<String, Object> argumentsHash = new HashMap<String, Object>(arguments);
        boolean persist = false;
        if (unique) {
            record(event);
            persist = true;
        }

        final boolean added = attributeStore.add(event, argumentsHash);

        return persist || added;
    }

    /**
     * Reports one of the SDK's own events; the event store records it.
     */
    void recordEvent(EventType type, Map<String, Object> data) {
        provider.getReporter().reportEvent(type, data);
    }

    void recordSimpleEvent(EventType type) {
        provider.getReporter().reportEvent(type, null);
    }

    protected synchronized void record(final Namespace event) {
        attributeStore.reset(event);
    }

    /**
     * Gets the contents of the current event chain
     *
     * @return standard map containing current event chain
     */
    protected synchronized Map<String, Object> getDefaults() {
        return attributeStore.getFor(Namespace.DEFAULT);
    }

    /**
     * Gets the argument hash for all events in the session
     *
     * @return argument hash
     */
    protected synchronized Map<String, Object> getAll() {
        return attributeStore.getAll();
    }

    /**
     * Gets the argument hash for a list of events in the session
     *
     * @param f the event filter
     * @return argument hash
     */
    protected synchronized Map<String, Object> getByFilter(final EventFilter f) {
        return attributeStore.getFiltered(f);
    }

    /**
     * Gets the argument hash for the given event.
     *
     * @param event only events with this name will be used
     * @return argument hash
     */
    protected synchronized Map<String, Object> getEvents(final Namespace event) {
        return attributeStore.getFor(event);
    }

    protected synchronized Object getValue(final Namespace event, final String key) {
        return attributeStore.get(event, key);
    }

	static private final String[] strings;

	static
	{
		String[] s = new String[2];
		s[0] = decode("");
		s[1] = decode("");
		strings = s;
	}

	/** Reverses the XOR encoding of a string constant. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		if (chars.length > 0) do {
			int key;
			switch (i % 5) {
				case 0:
					key = 81;
					break;
				case 1:
					key = 109;
					break;
				case 2:
					key = 68;
					break;
				case 3:
					key = 63;
					break;
				default:
					key = 17;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
