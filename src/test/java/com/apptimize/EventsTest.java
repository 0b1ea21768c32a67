/*
 * Checks event tracking and upload. setUp starts the SDK with pairing off and serverUrl pointing
 * at a local EventServer, and tearDown closes that server and clears the statics and the
 * StorageHelper instance map. stored() waits for the worker runtime and then reads the tracker's
 * pending queue by reflection. The upload and restart tests put a MemoryStore where StorageHelper
 * hands out the primary store, and then run setup again. configReady marks the server config as
 * present and the experiment set as known. The tests show both must hold before the tracker stores
 * events.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * A new server for each test. It records what uploads send in its received list.
     */
    private EventServer server;

    @Before
    public void setUp() throws Exception {
        server = new EventServer();
        Properties properties = new Properties();
        // Pairing is off, and uploads go to the local server.
        properties.setProperty("pairing", "false");
        properties.setProperty("serverUrl", server.url());
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions(), properties);
    }

    @After
    public void tearDown() throws Exception {
        // Emptying the map keeps a MemoryStore that one test installed from being handed out to
        // the next test's setup.
        instances().clear();
        server.close();
        Apptimize.H = null;
        Apptimize.tracker = null;
        Apptimize.configStore = null;
        Apptimize.integrations.clear();
    }

    static Map<Environment, DataStore> instances() throws Exception {
        Field field = StorageHelper.class.getDeclaredField("instances");
        field.setAccessible(true);
        // An unchecked cast of the static map that StorageHelper keeps for each Environment.
        return (Map<Environment, DataStore>) field.get(null);
    }

    /** The server's data arrived and the experiments are known (none active): the tracker stores events. */
    static void configReady() {
        // Makes the server config present. Without it, events are dropped rather than held.
        Apptimize.configManager.serverConfig = FileStore.create(RuntimeEnvironment.getApplication(), Apptimize.H, "server");
        // An empty set of experiment ids tells the tracker the experiments are known, with none
        // active.
        Apptimize.tracker.onSetUpdated(new HashSet<Long>());
    }

    /** The events waiting to be written to the database, after the worker has run what was posted. */
    static List<JSONObject> stored() throws Exception {
        // Posts an empty task and waits for it, so the work queued before it has run when the
        // queue is read.
        Apptimize.H.getRuntime().runAndWait(() -> { });
        Field field = EventQueue.class.getDeclaredField("pending");
        field.setAccessible(true);
        List<JSONObject> result = new ArrayList<JSONObject>();
        // The copy is taken while holding the queue object's monitor, and each ActionPayload is
        // turned into the JSON the tests inspect.
        synchronized (Apptimize.tracker.owner.store) {
            for (Object payload : (List<?>) field.get(Apptimize.tracker.owner.store)) {
                result.add(((ActionPayload) payload).toJson());
            }
        }
        return result;
    }

    static List<String> types(List<JSONObject> events) throws Exception {
        List<String> result = new ArrayList<String>();
        for (JSONObject event : events) {
            result.add(event.getString("type"));
        }
        return result;
    }

    @Test
    public void trackedEventsAreStoredInOrderWithIncreasingSequence() throws Exception {
        // Configuration is made ready first so the three events are stored rather than dropped or
        // held.
        configReady();
        Apptimize.track("a");
        Apptimize.track("b", 2.5);
        Apptimize.track("c");
        List<JSONObject> events = stored();
        assertEquals(3, events.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("abc".substring(i, i + 1), events.get(i).getString("key"));
            // Sequence numbers start at 1 and rise by one per stored event, and timestamps rise
            // strictly.
            assertEquals(i + 1, events.get(i).getLong("seq"));
            if (i > 0) {
                assertTrue(events.get(i).getLong("ts") > events.get(i - 1).getLong("ts"));
            }
        }
        // The value passed to track(String, double) arrives as params.value.
        assertEquals(2.5, events.get(1).getJSONObject("params").getDouble("value"), 0.0);
    }

    @Test
    public void eventsWaitUntilConfigIsReadyAndExperimentsAreKnown() throws Exception {
        // Before any server config exists the event is dropped: it never shows up later.
        Apptimize.track("early");
        assertTrue(stored().isEmpty());
        // With the config present but the experiment set still unknown, an event is held rather
        // than stored.
        Apptimize.configManager.serverConfig = FileStore.create(RuntimeEnvironment.getApplication(), Apptimize.H, "server");
        Apptimize.track("held");
        assertTrue(stored().isEmpty());
        // Once the set is known, the held event is stored, and only that one.
        Apptimize.tracker.onSetUpdated(new HashSet<Long>());
        List<JSONObject> events = stored();
        assertEquals(1, events.size());
        assertEquals("held", events.get(0).getString("key"));
    }

    @Test
    public void pastTheCapOneLimitEventIsStoredAndLaterEventsAreDropped() throws Exception {
        configReady();
        // 1005 events are tracked against a limit of 1000 stored entries.
        for (int i = 0; i < 1005; i++) {
            Apptimize.track("e" + i);
        }
        List<JSONObject> events = stored();
        // Entries 0 to 998 are e0 to e998. The 1000th entry is an INT record marking the limit,
        // and e999 to e1004 are dropped.
        assertEquals(1000, events.size());
        assertEquals("INT", events.get(999).getString("type"));
        assertEquals("e998", events.get(998).getString("key"));
    }

    @Test
    public void anEventOlderThanAMinuteIsPrecededByAGapEvent() throws Exception {
        configReady();
        Apptimize.track("now");
        // A payload is built by hand so its created time can be set into the past before it
        // reaches the tracker.
        MapFilterBuilderBase<?> old = KeyMapPayload.create();
        old.setKey("old");
        // The tracker's context is attached before the time is set back by 120000 ms, which is two
        // minutes.
        Apptimize.tracker.owner.attachContext(old);
        old.setCreatedTime(System.currentTimeMillis() - 120000L);
        Apptimize.tracker.onEvent(old, EventPriority.NORMAL);
        List<JSONObject> events = stored();
        // Three entries: "now", a GAP record, then "old".
        assertEquals(3, events.size());
        assertEquals("GAP", events.get(1).getString("type"));
        // The GAP's timestamp equals its end, and the late event takes seq 3, so the GAP uses seq
        // 2.
        assertEquals(events.get(1).getLong("end"), events.get(1).getLong("ts"));
        assertEquals(3, events.get(2).getLong("seq"));
        // The start lies after the end because the old event's time is earlier than the time of
        // the event before it.
        assertTrue(events.get(1).getLong("start") > events.get(1).getLong("end"));
    }

    @Test
    public void aTokenChangeIsRecordedAndTagsLaterEvents() throws Exception {
        configReady();
        Apptimize.tracker.onTokenChanged("u1");
        Apptimize.track("a");
        // The same token given a second time still produces another record.
        Apptimize.tracker.onTokenChanged("u1");
        List<JSONObject> events = stored();
        assertEquals(3, events.size());
        // The first record carries the token as its value, and the tracked event in between has no
        // name.
        assertEquals("u1", events.get(0).getString("value"));
        assertTrue(events.get(1).isNull("name"));
        // The record made after the token was set also carries it in its token field.
        assertEquals("u1", events.get(2).getString("token"));
    }

    @Test
    public void sdkReportsAreStoredAndARepeatedErrorOnlyOnce() throws Exception {
        configReady();
        Apptimize.H.getEventRecorder().recordSimpleEvent(EventType.DEVICE_STATUS);
        // The second identical error, reported straight after the first, is not stored.
        Apptimize.H.getReporter().reportError("t", "m", "d");
        Apptimize.H.getReporter().reportError("t", "m", "d");
        Apptimize.track("a");
        // After a different event has been stored in between, the same error is stored again.
        Apptimize.H.getReporter().reportError("t", "m", "d");
        List<JSONObject> events = stored();
        // The device status record comes first and is the only entry checked by its key.
        assertEquals("DEVICE_STATUS", events.get(0).getString("key"));
        List<String> types = types(events);
        // Four entries in all: the status record, ERROR, EVENT, ERROR.
        assertEquals(4, types.size());
        assertEquals("ERROR", types.get(1));
        assertEquals("EVENT", types.get(2));
        assertEquals("ERROR", types.get(3));
    }

    /** A test double of the event database, whose SQL is blank: the events and the saved values in memory. */
    static class MemoryStore implements DataStore, StoreProvider, Session, EventWriter {
        /**
         * Written from the worker and read by the test thread, so both collections are concurrent.
         */
        final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();
        final Map<String, String> values = new ConcurrentHashMap<String, String>();

        public StoreProvider getDatabase() {
            // One object answers as database, session and writer, so everything the SDK writes
            // lands in these two collections.
            return this;
        }

        public void recreate() {
            // Only the events are cleared. The saved values stay, which the restart test depends
            // on.
            events.clear();
        }

        public Session createStore() {
            return this;
        }

        public EventWriter createAdapter() {
            return this;
        }

        public List<JSONObject> getEntries() {
            // A copy of the list holding the same JSONObject instances, which deleteSent later
            // removes.
            return new ArrayList<JSONObject>(events);
        }

        public String getString(String key) {
            return values.get(key);
        }

        public JSONObject getJson() {
            // The newest event, or null when none is stored.
            return events.isEmpty() ? null : events.get(events.size() - 1);
        }

        public int size() {
            return events.size();
        }

        public void putValue(String key, String value) {
            values.put(key, value);
        }

        public void deleteValue(String key) {
            values.remove(key);
        }

        public void writeActions(List<ActionPayload> actions) {
            try {
                for (ActionPayload action : actions) {
                    events.add(action.toJson());
                }
            } catch (JSONException e) {
                // A JSONException is rethrown unchecked so the write fails instead of losing
                // events silently.
                throw new IllegalStateException(e);
            }
        }

        public void deleteSent(List<JSONObject> sent) {
            // JSONObject does not override equals, so only the very objects that getEntries handed
            // out are removed.
            events.removeAll(sent);
        }

        public int count() {
            return events.size();
        }

        /**
         * Nothing to reset, flush, commit or release while everything stays in memory.
         */
        public void reset() {
        }

        public void flush() {
        }

        public void commit() {
        }

        public void release() {
        }
    }

    /** Setup again, with the given store where StorageHelper hands out the primary database. */
    private void setupOn(MemoryStore store) throws Exception {
        // The store goes into the map before setup so that setup takes it as the primary store.
        instances().put(Environment.PRIMARY, store);
        // setUp is called with H cleared, and configReady then lets events be stored at once.
        Apptimize.H = null;
        setUp();
        configReady();
    }

    /** The stored events, once the worker wrote what was waiting. */
    private static List<String> keys(MemoryStore store) throws Exception {
        // Flushing on the worker writes the queued events into store.events before they are read.
        Apptimize.H.getRuntime().runAndWait(Apptimize.tracker.owner.store::flush);
        List<String> keys = new ArrayList<String>();
        for (JSONObject event : store.events) {
            // Entries without a key are listed by their type.
            keys.add(event.optString("key", event.getString("type")));
        }
        return keys;
    }

    private void upload() throws Exception {
        // The send task runs directly instead of waiting for a schedule.
        new ReportSendTask(Apptimize.tracker.owner.store, Apptimize.H).run();
        // Polls up to 250 times at 20 ms, about 5 seconds, while the reporter says a send is in
        // progress. The final runAndWait lets the reply's work on the worker finish.
        for (int i = 0; i < 250 && Apptimize.tracker.owner.store.reporter.sending.get(); i++) {
            Thread.sleep(20);
        }
        Apptimize.H.getRuntime().runAndWait(() -> { });
    }

    @Test
    public void uploadSendsTheStoredEventsAndTheReplyRemovesThemWhileAFailedOneKeepsThem() throws Exception {
        MemoryStore store = new MemoryStore();
        setupOn(store);
        // The attribute change becomes the first stored event, keyed "plan", and every uploaded
        // event carries the attributes in attrs.
        Apptimize.setUserAttribute("plan", "gold");
        Apptimize.track("a");
        Apptimize.track("b");
        keys(store);
        upload();
        List<String> sent = new ArrayList<String>();
        for (int i = 0; i < server.received.size(); i++) {
            JSONObject event = server.received.get(i);
            sent.add(event.getString("key"));
            // Uploaded events keep the sequence numbers 1 to 3 in the order they were stored.
            assertEquals(i + 1, event.getLong("seq"));
            assertEquals("gold", event.getJSONObject("attrs").getString("plan"));
        }
        assertEquals(Arrays.asList("plan", "a", "b"), sent);
        assertEquals("ATTRIBUTE_CHANGE", server.received.get(0).getString("type"));
        // The server's reply removes the sent events, and only the SERVER_RESPONSE record remains.
        assertEquals(Arrays.asList("SERVER_RESPONSE"), keys(store));

        // With the server closed the next upload fails, and "c" stays stored next to the earlier
        // record.
        server.close();
        Apptimize.track("c");
        upload();
        assertEquals(Arrays.asList("SERVER_RESPONSE", "c"), keys(store));
    }

    @Test
    public void attributesAreSavedInTheBackgroundAndSurviveARestart() throws Exception {
        MemoryStore store = new MemoryStore();
        setupOn(store);
        Apptimize.setUserAttribute("plan", "gold");
        // The activity runs through to stopped, which puts the app in the background.
        Robolectric.buildActivity(Activity.class).create().start().resume().pause().stop();
        // Idling 600 ms lets delayed main-looper work run, and draining the worker then lets the
        // background save finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Apptimize.H.getRuntime().runAndWait(() -> { });

        // Setting up again on the same MemoryStore keeps its saved values map, and the attribute
        // is read back from it.
        setupOn(store);
        Apptimize.H.getRuntime().runAndWait(() -> { });
        assertEquals("gold", Apptimize.getUserAttribute("plan"));
    }
}
