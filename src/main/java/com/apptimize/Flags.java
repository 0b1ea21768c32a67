/*
 * Tracks whether the app is in the foreground by counting resumed activities, and turns that into
 * started, foreground and background notifications for registered listeners. ActivityCallbacks
 * receives the platform lifecycle events and forwards them. A resume that takes the resumed set
 * from empty to one entry calls onActivityStarted. A pause that empties the set calls
 * scheduleStop, which sets PAUSING and arms the timer. onEnterBackground acts only while the state
 * is still PAUSING, so a resume that arrives first cancels the pending background step by putting
 * the state back to ACTIVE. The state is guarded by the instance lock, and listener callbacks run
 * outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Flags implements ActionFactory, LifecycleTracker {

    private static final String logTag = Flags.class.getSimpleName();
    public static boolean debugEnabled;

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
    };

    private final SdkContext provider;
    /**
     * A copy-on-write list lets the notification loops iterate without a lock while resolve adds
     * listeners from another thread.
     */
    List<Result> listeners = new CopyOnWriteArrayList<>();
    /**
     * The weak-keyed set does not keep activities alive, so entries vanish once collected. It is
     * read and written under the Flags monitor, here and in ActivityCallbacks.
     */
    Set<Activity> resumedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private final ConfigManager configManager;
    /**
     * Built once in the constructor around a StartTask bound to this instance; scheduleStop arms
     * it.
     */
    private TaskTimer timer;

    // Mutable state
    private LifecycleTransition transition = LifecycleTransition.NONE;
    /**
     * Held weakly so the last foreground activity is not kept alive; once it is cleared,
     * dispatchTo replays nothing.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Read and changed only inside blocks synchronized on this instance.
     */
    private LifecycleState state;

    // Strings are stored XOR-ed with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters; for example index 7 takes the third key,
            // since 7 % 5 is 2.
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 88;
                    break;
            }
            // XOR with the same key is its own inverse, so running a result through decode again
            // restores the input.
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public Flags(ListenerRegistry listenerRegistry, SdkContext provider, ConfigManager configManager) {
        boolean _debugEnabled = debugEnabled;
        this.configManager = configManager;
        this.provider = provider;
        // Created before the lifecycle listener is registered, so no callback can reach
        // scheduleStop with a null timer.
        timer = provider.getTimerFactory().createTimer(new StartTask(this));
        state = LifecycleState.INITIAL;
        // With a null registry no lifecycle events arrive, and the state stays INITIAL.
        if (listenerRegistry != null) {
            listenerRegistry.addLifecycleListener(new ActivityCallbacks(this, null));
        }
        if (_debugEnabled) {
            Counter.count++;
        }
    }

    @Override
    public Callback2 resolve(AppStateListener listener) {
        // Replay happens before the listener joins the list, so it first hears the current state
        // and then only later changes; the returned ResultRemover holds both this tracker and the
        // new Result.
        dispatchTo(listener);
        Result result = new Result(configManager, listener);
        listeners.add(result);
        return new ResultRemover(this, result);
    }

    // Replays the latest transition to a newly added listener.
    private void dispatchTo(AppStateListener listener) {
        boolean _debugEnabled = debugEnabled;
        Activity activity = currentActivity.get();
        // Nothing is replayed before any activity has been recorded, or after it has been
        // collected.
        if (activity != null) {
            // With debugEnabled false, exactly one callback matches the stored transition: STARTED
            // gives onStarted, BACKGROUND gives onBackground, FOREGROUND gives onForeground, and
            // NONE gives nothing.
            switch (transition) {
                case STARTED:
                    listener.onStarted(activity);
                    if (!_debugEnabled) break;
                case BACKGROUND:
                    listener.onBackground();
                    if (!_debugEnabled) break;
                case FOREGROUND:
                    listener.onForeground(activity);
                    break;
            }
        }
    }

    final void onEnterBackground() {
        boolean _debugEnabled = debugEnabled;
        boolean doEnterBackground = false;
        // The state decision is made under the lock, while listeners are called after it is
        // released so their code cannot block lifecycle handling.
        synchronized (this) {
            // Only PAUSING leads to BACKGROUND, so a repeated call, or one after a resume restored
            // ACTIVE, does nothing.
            if (state == LifecycleState.PAUSING) {
                state = LifecycleState.BACKGROUND;
                doEnterBackground = true;
                if (_debugEnabled) {
                    doEnterBackground = false;
                }
            }
        }

        if (doEnterBackground) {
            // currentActivity is left as it was, so a later replay of BACKGROUND still needs that
            // activity to be alive.
            transition = LifecycleTransition.BACKGROUND;
            for (AppStateListener listener : listeners) {
                listener.onBackground();
                if (_debugEnabled) break;
            }
        }
    }

    private synchronized void scheduleStop(boolean immediately) {
        // A stop already pending or done keeps its existing timer; a second pause only logs a
        // warning.
        if (state == LifecycleState.PAUSING || state == LifecycleState.BACKGROUND) {
            Logger.logWarningForced(logTag, STRINGS[0]);
            return;
        }
        state = LifecycleState.PAUSING;

        // The caller passes isInStackFrame(); when true the timer runs without delay, otherwise
        // with the delayed schedule(600L).
        if (immediately) {
            timer.schedule();
            if (!debugEnabled) {
                return;
            }
        }

        timer.schedule(600L);
    }

    private void onActivityStarted(Activity activity) {
        boolean _debugEnabled = debugEnabled;
        boolean doStarted = false;
        boolean wasResumed = false;
        synchronized (this) {
            // With debugEnabled false: ACTIVE only logs; PAUSING returns to ACTIVE without
            // notifying, so the pending timer then finds no PAUSING state; INITIAL gives STARTED
            // and onStarted; BACKGROUND gives FOREGROUND and onForeground.
            switch (state) {
                case ACTIVE:
                    // Extra resume while already active: only logged.
                    Logger.logDebugForced(logTag, STRINGS[1]);
                    if (!_debugEnabled) break;
                case PAUSING:
                    // A resume while a stop is pending goes straight back to active.
                    state = LifecycleState.ACTIVE;
                    if (!_debugEnabled) break;
                case INITIAL:
                    // If this is a first activity, mark us as active
                    state = LifecycleState.ACTIVE;
                    doStarted = true;
                    wasResumed = true;
                    if (!_debugEnabled) break;
                case BACKGROUND:
                    state = LifecycleState.ACTIVE;
                    doStarted = true;
                    break;
            }
        }

        if (doStarted) {
            transition = wasResumed ? LifecycleTransition.STARTED : LifecycleTransition.FOREGROUND;
            // The current activity is recorded only when a notification is actually sent.
            currentActivity = new WeakReference<>(activity);
            for (AppStateListener listener : listeners) {
                // A first start calls onStarted and then skips to the next listener, so
                // onForeground is reserved for returns from the background.
                if (wasResumed) {
                    listener.onStarted(activity);
                    if (!_debugEnabled) continue;
                }
                listener.onForeground(activity);
                if (_debugEnabled) break;
            }
        }
    }

    final boolean isInStackFrame() {
        boolean _debugEnabled = debugEnabled;
        // Scans the calling thread's stack for a frame whose class and method names both match two
        // stored strings; the result decides whether scheduleStop runs the timer at once.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().equals(STRINGS[3]) && element.getMethodName().equals(STRINGS[2])) {
                return true;
            }
            if (_debugEnabled) break;
        }
        return false;
    }

    private void addResumedActivity(Activity activity) {
        boolean wasEmpty;
        synchronized (this) {
            // The emptiness check and the add share one locked block, so of two concurrent first
            // resumes only one sees an empty set and starts.
            wasEmpty = resumedActivities.isEmpty();
            resumedActivities.add(activity);
        }
        // Moving from 0 to 1 means we've entered the foreground
        if (wasEmpty) {
            onActivityStarted(activity);
        }
    }

    private synchronized void addStartedActivity(Activity activity) {
        startedActivities.add(activity);
    }

    final synchronized void removeStartedActivity(Activity activity) {
        startedActivities.remove(activity);
    }

    /**
     * A static nested class holds its Flags explicitly and reaches its package-visible members and
     * monitor.
     */
    private static final class ActivityCallbacks implements LifecycleListener {
        private final Flags flags;

        ActivityCallbacks(Flags flags, Object unused) {
            this.flags = flags;
        }

        @Override
        public void onActivityCreated(Activity activity) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            flags.addStartedActivity(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            flags.addResumedActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            boolean isEmpty;
            // Locks the same monitor that Flags' synchronized methods use, so the removal and the
            // emptiness check stay atomic with addResumedActivity.
            synchronized (flags) {
                flags.resumedActivities.remove(activity);
                isEmpty = flags.resumedActivities.isEmpty();
            }
            // The last resumed activity paused: go to the background unless one resumes soon
            if (isEmpty) {
                flags.scheduleStop(flags.isInStackFrame());
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            flags.removeStartedActivity(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
