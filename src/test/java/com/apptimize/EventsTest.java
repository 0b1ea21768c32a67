package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private EventServer server;

    @Before
    public void setUp() throws Exception {
        server = new EventServer();
        Properties properties = new Properties();
        properties.setProperty("pairing", "false");
        properties.setProperty("serverUrl", server.url());
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions(), properties);
    }

    @After
    public void tearDown() {
        server.close();
        Apptimize.H = null;
        Apptimize.tracker = null;
        Apptimize.configStore = null;
        Apptimize.integrations.clear();
    }

    /** The server's data arrived and the experiments are known (none active): the tracker stores events. */
    static void configReady() {
        Apptimize.configManager.serverConfig = FileStore.create(RuntimeEnvironment.getApplication(), Apptimize.H, "server");
        Apptimize.tracker.onSetUpdated(new HashSet<Long>());
    }

    /** The events waiting to be written to the database, after the worker has run what was posted. */
    static List<JSONObject> stored() throws Exception {
        Apptimize.H.getRuntime().runAndWait(() -> { });
        Field field = EventQueue.class.getDeclaredField("pending");
        field.setAccessible(true);
        List<JSONObject> result = new ArrayList<JSONObject>();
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
        configReady();
        Apptimize.track("a");
        Apptimize.track("b", 2.5);
        Apptimize.track("c");
        List<JSONObject> events = stored();
        assertEquals(3, events.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("abc".substring(i, i + 1), events.get(i).getString("key"));
            assertEquals(i + 1, events.get(i).getLong("seq"));
            if (i > 0) {
                assertTrue(events.get(i).getLong("ts") > events.get(i - 1).getLong("ts"));
            }
        }
        assertEquals(2.5, events.get(1).getJSONObject("params").getDouble("value"), 0.0);
    }

    @Test
    public void eventsWaitUntilConfigIsReadyAndExperimentsAreKnown() throws Exception {
        Apptimize.track("early");
        assertTrue(stored().isEmpty());
        Apptimize.configManager.serverConfig = FileStore.create(RuntimeEnvironment.getApplication(), Apptimize.H, "server");
        Apptimize.track("held");
        assertTrue(stored().isEmpty());
        Apptimize.tracker.onSetUpdated(new HashSet<Long>());
        List<JSONObject> events = stored();
        assertEquals(1, events.size());
        assertEquals("held", events.get(0).getString("key"));
    }

    @Test
    public void pastTheCapOneLimitEventIsStoredAndLaterEventsAreDropped() throws Exception {
        configReady();
        for (int i = 0; i < 1005; i++) {
            Apptimize.track("e" + i);
        }
        List<JSONObject> events = stored();
        assertEquals(1000, events.size());
        assertEquals("INT", events.get(999).getString("type"));
        assertEquals("e998", events.get(998).getString("key"));
    }

    @Test
    public void anEventOlderThanAMinuteIsPrecededByAGapEvent() throws Exception {
        configReady();
        Apptimize.track("now");
        MapFilterBuilderBase<?> old = KeyMapPayload.create();
        old.setKey("old");
        Apptimize.tracker.owner.attachContext(old);
        old.setCreatedTime(System.currentTimeMillis() - 120000L);
        Apptimize.tracker.onEvent(old, EventPriority.NORMAL);
        List<JSONObject> events = stored();
        assertEquals(3, events.size());
        assertEquals("GAP", events.get(1).getString("type"));
        assertEquals(events.get(1).getLong("end"), events.get(1).getLong("ts"));
        assertEquals(3, events.get(2).getLong("seq"));
        assertTrue(events.get(1).getLong("start") > events.get(1).getLong("end"));
    }

    @Test
    public void aTokenChangeIsRecordedAndTagsLaterEvents() throws Exception {
        configReady();
        Apptimize.tracker.onTokenChanged("u1");
        Apptimize.track("a");
        Apptimize.tracker.onTokenChanged("u1");
        List<JSONObject> events = stored();
        assertEquals(3, events.size());
        assertEquals("u1", events.get(0).getString("value"));
        assertTrue(events.get(1).isNull("name"));
        assertEquals("u1", events.get(2).getString("token"));
    }

    @Test
    public void userAttributesTravelWithLaterEvents() throws Exception {
        configReady();
        Apptimize.setUserAttribute("plan", "gold");
        Apptimize.track("a");
        List<JSONObject> events = stored();
        assertEquals("gold", events.get(0).getJSONObject("attrs").getString("plan"));
    }

    @Test
    public void sdkReportsAreStoredAndARepeatedErrorOnlyOnce() throws Exception {
        configReady();
        Apptimize.H.getEventRecorder().recordSimpleEvent(EventType.DEVICE_STATUS);
        Apptimize.H.getReporter().reportError("t", "m", "d");
        Apptimize.H.getReporter().reportError("t", "m", "d");
        Apptimize.track("a");
        Apptimize.H.getReporter().reportError("t", "m", "d");
        List<JSONObject> events = stored();
        assertEquals("DEVICE_STATUS", events.get(0).getString("key"));
        List<String> types = types(events);
        assertEquals(4, types.size());
        assertEquals("ERROR", types.get(1));
        assertEquals("EVENT", types.get(2));
        assertEquals("ERROR", types.get(3));
    }

    @Test
    public void anUploadWhoseStoreCannotBeReadSendsNothingAndFreesTheSender() throws Exception {
        configReady();
        Apptimize.track("a");
        stored();
        EventSender sender = Apptimize.tracker.owner.store.reporter;
        new ReportSendTask(Apptimize.tracker.owner.store, Apptimize.H).run();
        for (int i = 0; i < 100 && sender.sending.get(); i++) {
            Thread.sleep(20);
        }
        assertFalse(sender.sending.get());
        assertTrue(server.received.isEmpty());
        assertEquals(1, stored().size());
    }
}
