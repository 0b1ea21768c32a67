/*
 * Tests of the developer-mode editor session and device pairing against a local EditorServer that
 * counts opened and closed channels and pairing checks and queues the messages it receives.
 * setup() points the server URL property at that server, adds the test's own pairs and calls the
 * four-argument setup. The channel is opened off the test thread and through main-looper work, so
 * waitFor pumps the main looper and sleeps until a condition holds. tearDown closes any session
 * and clears the static fields so each test starts without a session or pairing.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
public class PairingTest {
    private EditorServer server;

    @Before
    public void setUp() throws Exception {
        Apptimize.H = null;
        server = new EditorServer();
    }

    @After
    public void tearDown() throws Exception {
        if (Apptimize.session != null) {
            Apptimize.session.close();
        }
        Apptimize.session = null;
        Apptimize.pairing = null;
        Apptimize.H = null;
        server.close();
    }

    /**
     * Extra properties come as alternating key and value; an odd count makes properties[i + 1]
     * throw.
     */
    private void setup(String... properties) {
        Properties props = new Properties();
        props.setProperty(PropertyUtils.SERVER_URL, server.url());
        for (int i = 0; i < properties.length; i += 2) {
            props.setProperty(properties[i], properties[i + 1]);
        }
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions(), props);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass runs posted main-looper tasks, then sleeps 10 ms; after 500 passes, about 5
        // seconds, the final assert fails the test if the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ActivityController<Activity> start() {
        return Robolectric.buildActivity(Activity.class).create().start().resume();
    }

    @Test
    public void developerModeSessionConnectsAndReportsVariables() throws Exception {
        setup(PropertyUtils.DEVELOPER_MODE, "true");
        Apptimize.configStore.registerVar(new ApptimizeVar("color"));
        assertNotNull(Apptimize.session);
        // A session exists right after setup, but no channel opens until an activity starts.
        assertEquals(0, server.openChannels());

        start();
        waitFor(() -> server.openChannels() == 1);
        // The first message lists the registered variables, here the one named "color"; a second
        // message follows.
        JSONObject variables = new JSONObject(server.received.poll(5, TimeUnit.SECONDS));
        assertEquals("color", variables.getJSONArray("").getJSONObject(0).getString("name"));
        assertNotNull(server.received.poll(5, TimeUnit.SECONDS));
        assertTrue(Apptimize.session.isConnected());
    }

    @Test
    public void messageFromServerEndsPreviewInConfigStore() throws Exception {
        setup(PropertyUtils.DEVELOPER_MODE, "true");
        start();
        waitFor(() -> server.openChannels() == 1);
        ConfigSnapshot applied = EngineTest.update(EngineTest.config(1, java.util.Collections.<ExperimentConfig>emptyList(),
                java.util.Arrays.asList(EngineTest.flag("fast"))));
        ConfigSnapshot previewed = EngineTest.preview(EngineTest.config(2, java.util.Collections.<ExperimentConfig>emptyList(),
                java.util.Arrays.asList(EngineTest.flag("slow"))));
        assertFalse(previewed.getSecondaryVariants().equals(applied.getSecondaryVariants()));

        // A server message ends the preview; the restored snapshot carries revision 1 again.
        server.push("{}");
        ConfigSnapshot restored = EngineTest.await(previewed);
        assertEquals(applied.getDataRoot().getRevision(), restored.getDataRoot().getRevision());
    }

    @Test
    public void messageOfUnknownTypeResetsChannel() throws Exception {
        setup(PropertyUtils.DEVELOPER_MODE, "true");
        start();
        waitFor(() -> server.openChannels() == 1);
        server.push("{\"\": \"unknown\"}");
        // An unrecognised message closes the channel once and a new one opens, so two opened, one
        // closed and one open.
        waitFor(() -> server.opened.get() == 2 && server.openChannels() == 1);
        assertEquals(1, server.closed.get());
    }

    @Test
    public void backgroundDropsChannelAndForegroundReconnects() throws Exception {
        setup(PropertyUtils.DEVELOPER_MODE, "true");
        ActivityController<Activity> activity = start();
        waitFor(() -> server.openChannels() == 1);

        activity.pause().stop();
        // 700 ms passes the 600 ms background delay checked in LifecycleTest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor(() -> server.openChannels() == 0);
        assertFalse(Apptimize.session.isConnected());

        activity.start().resume();
        waitFor(() -> server.openChannels() == 1);
        // Coming back opens a second channel rather than reusing the first.
        assertEquals(2, server.opened.get());
    }

    @Test
    public void pairingOffNothingConnects() throws Exception {
        setup(PropertyUtils.PAIRING, "false", PropertyUtils.DEVELOPER_MODE, "true");
        start();
        // The sleep leaves time for any connection or pairing check to start; pairing off keeps
        // both at zero even with developer mode on.
        Thread.sleep(300);
        assertNull(Apptimize.session);
        assertEquals(0, server.opened.get());
        assertEquals(0, server.pairingChecks.get());
    }

    // The code's format and its PreferenceStore keys (code, expiry, claimed flag) are blank: the code is "", the
    // three writes share the key "" and the flag written last hides the code, so no code is kept or checked.
    @Test
    public void pairingGeneratesCodeAtStartThatBlankKeysCannotKeep() throws Exception {
        setup(PropertyUtils.PAIRING, "true");
        // Before an activity starts the flag reads its default of true; starting writes false,
        // which waitFor waits for.
        assertTrue(PreferenceStore.getInstance().getBoolean(RuntimeEnvironment.getApplication(), "", true));
        start();
        waitFor(() -> !PreferenceStore.getInstance().getBoolean(RuntimeEnvironment.getApplication(), "", true));
        assertEquals("", DevicePairing.generatePairingCode(RuntimeEnvironment.getApplication()));
        assertNull(DevicePairing.loadStoredCode(RuntimeEnvironment.getApplication()));
        assertFalse(Apptimize.pairing.isEnabled());
        assertNull(Apptimize.session);
        assertEquals(0, server.pairingChecks.get());
    }

    @Test
    public void pairingJobEnablesOnlyCodesTheServerConfirms() throws Exception {
        setup(PropertyUtils.PAIRING, "false");
        // Pairing is off in setup, so this hand-built pairing is the only one making checks.
        DevicePairing pairing = new DevicePairing(RuntimeEnvironment.getApplication(), Apptimize.H, "key", "app", "key",
                new SessionStore(server.url()), false, true);
        pairing.pairingCode.set(DevicePairing.generatePairingCode(RuntimeEnvironment.getApplication()));
        new PairingJob(pairing).run();
        // The server has not confirmed this code, so the job does not request enabling.
        assertFalse(pairing.enableRequested.get());

        server.confirm("key", pairing.pairingCode.get());
        new PairingJob(pairing).run();
        assertTrue(pairing.enableRequested.get());
        // Each job run made one pairing check, two in all.
        assertEquals(2, server.pairingChecks.get());
    }
}
