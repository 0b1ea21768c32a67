package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The main-thread queue of the view work: callbacks that need the current activity, and the property
 * writes of the binding nodes, run together.
 */
class ActionQueue {
    private static final String LOG_TAG = ActionQueue.class.getSimpleName();
    static final Executor checkTarget = ThreadPools.executor;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ActivityCallback> waiting = new ArrayList<ActivityCallback>();
    private final List<Runnable> pending = new ArrayList<Runnable>();
    private WeakReference<Activity> current = new WeakReference<Activity>(null);
    /**
     * At most one drainTask is posted at a time; enqueue posts only when this is false.
     */
    private boolean drainScheduled = false;

    private final Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            drain();
        }
    };

    void ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(LOG_TAG + ": not on the main thread");
        }
    }

    void ensureActivity(Activity activity) {
        if (activity != current.get()) {
            throw new IllegalStateException(LOG_TAG + ": not the current activity: " + activity);
        }
    }

    synchronized Activity getCurrentActivity() {
        return current.get();
    }

    /**
     * The activity is swapped and the waiting callbacks are taken under the lock, but they are
     * posted outside it. Each one checks the activity again when it runs.
     */
    void setCurrentActivity(Activity activity) {
        List<ActivityCallback> ready;
        synchronized (this) {
            current = new WeakReference<Activity>(activity);
            ready = new ArrayList<ActivityCallback>(waiting);
            waiting.clear();
        }
        // Newest first: the styles of the current snapshot apply, older ones then fail their version check.
        for (int i = ready.size() - 1; i >= 0; i--) {
            post(ready.get(i));
        }
    }

    /**
     * The activity paused: unless another one resumes first, the queue holds no activity afterwards.
     */
    void releaseActivity(Activity activity) {
        handler.post(new ActivityCheckScheduler(this, activity));
    }

    /**
     * The activity is cleared only if it is still the expected one. A pause that arrives after
     * another activity resumed leaves the new one in place.
     */
    static void verifyActivity(ActionQueue queue, Activity expected) {
        synchronized (queue) {
            if (queue.current.get() == expected) {
                queue.current = new WeakReference<Activity>(null);
            }
        }
    }

    /**
     * Runs the callback on the main thread with the current activity, or once an activity resumes.
     */
    void post(final ActivityCallback callback) {
        // The activity is read when the task runs on the main thread, not when it is posted. With
        // none, the callback waits for setCurrentActivity, and it always runs outside the lock.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity;
                synchronized (ActionQueue.this) {
                    activity = current.get();
                    if (activity == null) {
                        waiting.add(callback);
                        return;
                    }
                }
                callback.onActivity(activity);
            }
        });
    }

    void post(Runnable task) {
        handler.post(task);
    }

    /**
     * On the main thread the task runs inline, ahead of anything already posted.
     */
    void postNow(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    void post(View view, PropertyTask task) {
        enqueue(task);
    }

    void postState(View view, StateTask task) {
        enqueue(task);
    }

    void submit(UnbindTask task) {
        enqueue(task);
    }

    /**
     * Property writes, state tasks and unbinds share this list, so they run in submission order.
     */
    private synchronized void enqueue(Runnable task) {
        pending.add(task);
        if (!drainScheduled) {
            drainScheduled = true;
            handler.post(drainTask);
        }
    }

    /**
     * Drops the queued property writes, for a refresh that computes them again.
     */
    synchronized void flushQueue() {
        pending.clear();
    }

    void flush() {
        ensureMainThread();
        drain();
    }

    /**
     * Runs the queued property writes now, in order.
     */
    void drain() {
        while (true) {
            List<Runnable> tasks;
            synchronized (this) {
                drainScheduled = false;
                if (pending.isEmpty()) {
                    return;
                }
                tasks = new ArrayList<Runnable>(pending);
                pending.clear();
            }
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }
}
