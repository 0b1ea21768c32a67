/*
 * Tests the app-state feed a subscriber gets from flags.resolve: "started" on the first activity
 * start, "background" once no activity has been visible for 600 ms of main-looper time,
 * "foreground" on return, and replay of the current state to a late subscriber. Robolectric's main
 * looper only moves forward when idle() advances it, so the tests can check the exact 599 versus
 * 600 ms boundary. The last test checks that the sync role taken in the foreground is given up in
 * the background so another process can be granted it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /**
     * Keeps the callback names in arrival order so tests compare whole sequences.
     */
    static class Recorder implements AppStateListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onStarted(Activity activity) {
            calls.add("started");
        }

        @Override
        public void onForeground(Activity activity) {
            calls.add("foreground");
        }

        @Override
        public void onBackground() {
            calls.add("background");
        }
    }

    @Before
    public void setUp() {
        // With no tearDown here, clearing before setup keeps one test's state out of the next.
        Apptimize.H = null;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
    }

    private static void idle(long millis) {
        // Runs every main-looper task due within the given span while advancing the fake clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void subscriberSeesStartBackgroundAndReturn() {
        Recorder recorder = new Recorder();
        Apptimize.flags.resolve(recorder);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start().resume();
        // Subscribing before any activity exists, the first start gives only "started", not
        // "foreground".
        assertEquals(Arrays.asList("started"), recorder.calls);

        controller.pause().stop();
        // At 599 ms after the stop nothing has fired; one more millisecond reaches 600 and
        // "background" arrives.
        idle(599);
        assertEquals(Arrays.asList("started"), recorder.calls);
        idle(1);
        assertEquals(Arrays.asList("started", "background"), recorder.calls);

        controller.start().resume();
        // A return after background is reported as "foreground", not as a second start.
        assertEquals(Arrays.asList("started", "background", "foreground"), recorder.calls);
    }

    @Test
    public void lateSubscriberGetsCurrentStateReplayed() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start().resume();
        Recorder early = new Recorder();
        Apptimize.flags.resolve(early);
        // The early subscriber joins while an activity is running and gets "started" replayed at
        // once.
        assertEquals(Arrays.asList("started"), early.calls);

        controller.pause().stop();
        idle(600);
        Recorder late = new Recorder();
        Apptimize.flags.resolve(late);
        // The late subscriber receives only the current state, not the "started" that came before.
        assertEquals(Arrays.asList("background"), late.calls);
    }

    @Test
    public void removeResultUnsubscribes() {
        Recorder recorder = new Recorder();
        Callback2 handle = Apptimize.flags.resolve(recorder);
        // Removing before any activity starts means no callback reaches the recorder.
        handle.removeResult();

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start().resume();
        controller.pause().stop();
        idle(600);
        assertEquals(new ArrayList<String>(), recorder.calls);
    }

    @Test
    public void quickReturnOrActivitySwitchStaysInForeground() {
        Recorder recorder = new Recorder();
        Apptimize.flags.resolve(recorder);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start().resume();

        first.pause();
        // Resuming within 300 ms, under the 600 ms delay, cancels the pending background.
        idle(300);
        first.resume();
        idle(600);

        first.pause();
        // The second activity resumes before the first stops, so at no point is no activity
        // visible.
        Robolectric.buildActivity(Activity.class).create().start().resume();
        first.stop();
        idle(600);
        assertEquals(Arrays.asList("started"), recorder.calls);
    }

    @Test
    public void foregroundTakesTheSyncRoleAndBackgroundReleasesIt() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Apptimize.H = null;
        // the service process the started core reaches; it grants the role to one process at a time
        new SyncMessenger(new ApptimizeCore(new EventDispatcher()), app, new EventDispatcher(), 1000, true);
        // Giving the app a pid other than the service's 1000 makes it a separate process asking
        // for the role.
        ShadowProcess.setPid(1002);
        Apptimize.setup(app, "key");
        BlockingQueue<String> roles = new LinkedBlockingQueue<>();
        Apptimize.H.getDispatcher().setListener(CoreTest.roleListener("app", roles));

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start().resume();
        assertEquals("app start", roles.poll(5, TimeUnit.SECONDS));
        controller.pause().stop();
        // Backgrounding for the full 600 ms is what releases the role held since the start.
        idle(600);

        // another process asks next: the role was released in the background, so it is granted
        ShadowProcess.setPid(1001);
        ApptimizeCore other = new ApptimizeCore(new EventDispatcher());
        other.start(app);
        other.setListener(CoreTest.roleListener("other", roles));
        other.onResume();
        assertEquals("other start", roles.poll(5, TimeUnit.SECONDS));
    }
}
