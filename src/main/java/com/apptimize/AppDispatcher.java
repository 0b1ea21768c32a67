/*
 * Connects this process to the sync service. start binds to ApptimizeService, or uses a Messenger
 * given to the constructor, and sends a registration message carrying this pid and a reply
 * Messenger backed by a RouterHandler. Call messages built by logEvent are queued until refresh
 * marks the state registered, and are then sent in order. Incoming calls go through apply, which
 * finds the experiment for the key, passes both checksums to a ChecksumCompareTask and applies the
 * arguments, or else parks the data until onHandlerRegistered finds a handler.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The client side of the cross-process sync: registers this process with the {@link SyncMessenger}
 * behind {@link ApptimizeService}, sends it the calls logged here and applies the calls it relays.
 */
class AppDispatcher implements Dispatcher {
    private static final String LOG_TAG = AppDispatcher.class.getSimpleName();

    /**
     * start moves IDLE to BINDING, refresh moves it to REGISTERED, a lost connection moves back to
     * BINDING, and onStop returns to IDLE.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_BINDING = 1;
    static final int STATE_REGISTERED = 2;

    // The call's fields, under the keys SyncMessenger.logEvent writes them with
    private static final String KEY = SyncMessenger.STRINGS[11];
    private static final String METHOD = SyncMessenger.STRINGS[12];
    private static final String CHECKSUM = SyncMessenger.STRINGS[14];
    private static final String PID = SyncMessenger.STRINGS[15];
    private static final String ARGS = SyncMessenger.STRINGS[13];

    static final Executor checksumTarget = ThreadPools.executor;

    final ApptimizeCore core;
    final Context context;
    final EventDispatcher reporter;
    final int pid;
    volatile DispatcherListener listener;
    /**
     * When set, processMessage drops outgoing messages instead of sending or queuing them.
     */
    volatile boolean disabled = false;

    private Messenger service;
    private boolean bound = false;
    private RouterHandler handler;
    private Messenger replyTo;
    private int state = STATE_IDLE;
    /**
     * Messages held while not registered; refresh sends them in arrival order and then clears the
     * list.
     */
    private final List<Message> queued = new ArrayList<Message>();
    /**
     * Incoming call bundles, per key, whose experiment had no handler yet, kept in arrival order.
     */
    private final Map<String, List<Bundle>> unhandled = new HashMap<String, List<Bundle>>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder != null) {
                connected(new Messenger(binder));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect leaves bound untouched so onStop still unbinds, and drops back to
            // BINDING so new messages queue.
            synchronized (AppDispatcher.this) {
                service = null;
                state = STATE_BINDING;
            }
        }
    };

    AppDispatcher(ApptimizeCore core, Context context, EventDispatcher reporter, int pid, Messenger service) {
        this.core = core;
        this.context = context;
        this.reporter = reporter;
        this.pid = pid;
        this.service = service;
    }

    @Override
    public synchronized void start() {
        // The reply Messenger must exist before register, since the registration message carries
        // it.
        handler = new RouterHandler(this, HandlerHolder.create().getLooper());
        replyTo = new Messenger(handler);
        state = STATE_BINDING;
        // A Messenger passed to the constructor skips binding and registers at once.
        if (service != null) {
            register();
            return;
        }
        // BIND_AUTO_CREATE starts the service if needed; registration then happens in
        // onServiceConnected.
        bound = context.bindService(new Intent(context, ApptimizeService.class), connection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            Logger.logWarning(LOG_TAG, ApptimizeService.class.getName());
        }
    }

    private synchronized void connected(Messenger messenger) {
        service = messenger;
        register();
    }

    private void register() {
        Message m = Message.obtain(null, 1);
        Bundle data = new Bundle();
        data.putInt(SyncMessenger.STRINGS[16], pid);
        m.setData(data);
        m.replyTo = replyTo;
        sendNow(m);
    }

    private void sendNow(Message m) {
        // A RemoteException is logged with the message code and otherwise dropped; the message is
        // not retried.
        try {
            service.send(m);
        } catch (RemoteException e) {
            Logger.logErrorThrowable(LOG_TAG, String.valueOf(m.what), e);
        }
    }

    synchronized void processMessage(Message m) {
        if (disabled) {
            return;
        }
        // Until refresh, every call message waits in queued, while registration itself goes
        // straight to sendNow.
        if (state != STATE_REGISTERED) {
            queued.add(m);
            return;
        }
        sendNow(m);
    }

    synchronized void refresh() {
        state = STATE_REGISTERED;
        for (Message m : queued) {
            sendNow(m);
        }
        queued.clear();
    }

    private Message callMessage(String key, String method, long checksum, Object[] args) {
        ArgChecks.validate(args);
        Bundle data = new Bundle();
        data.putString(KEY, key);
        data.putString(METHOD, method);
        data.putLong(CHECKSUM, checksum);
        data.putInt(PID, pid);
        // The arguments travel as one Serializable array, which apply casts back to Object[].
        data.putSerializable(ARGS, args);
        Message m = Message.obtain(null, 3);
        m.setData(data);
        return m;
    }

    @Override
    public void logEvent(String key, String method, long checksum, Object[] args) {
        processMessage(callMessage(key, method, checksum, args));
    }

    @Override
    public void logEventAsync(String key, String method, long checksum, Object[] args) {
        // The async form builds the message on the caller's thread and hands it to a
        // MessageDelegateTask on the handler thread.
        handler.post(new MessageDelegateTask(this, callMessage(key, method, checksum, args)));
    }

    static void dispatchFallback(AppDispatcher router, Message msg) {
        router.apply(msg.getData());
    }

    private void apply(Bundle data) {
        String key = data.getString(KEY);
        if (key == null) {
            Logger.logDebugLocal(LOG_TAG, String.valueOf(data.getInt(PID)));
            return;
        }
        Experiment target = core.getHandler(key);
        // With no handler for the key yet, the bundle is kept rather than dropped, and
        // onHandlerRegistered replays it later.
        if (target == null) {
            synchronized (this) {
                List<Bundle> calls = unhandled.get(key);
                if (calls == null) {
                    calls = new ArrayList<Bundle>();
                    unhandled.put(key, calls);
                }
                calls.add(data);
            }
            return;
        }
        Object[] args = (Object[]) data.getSerializable(ARGS);
        // The local checksum for the same method and arguments is computed before apply and
        // compared with the sender's.
        long myChecksum = target.getValueHash(data.getString(METHOD), args);
        new ChecksumCompareTask(this, key, data.getLong(CHECKSUM), myChecksum).run();
        target.apply(args);
    }

    @Override
    public void onHandlerRegistered() {
        final List<Bundle> ready = new ArrayList<Bundle>();
        synchronized (this) {
            // Ready entries are moved out under the lock and applied later on the handler thread,
            // outside the lock.
            Iterator<Map.Entry<String, List<Bundle>>> it = unhandled.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<Bundle>> entry = it.next();
                if (core.getHandler(entry.getKey()) != null) {
                    ready.addAll(entry.getValue());
                    it.remove();
                }
            }
        }
        if (ready.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Bundle data : ready) {
                    apply(data);
                }
            }
        });
    }

    void forwardMessage(Message msg) {
        Bundle data = msg.getData();
        Logger.logDebugLocal(LOG_TAG, data.getString(SyncMessenger.STRINGS[17]) + " " + data.getLong(SyncMessenger.STRINGS[18]));
    }

    @Override
    public void setListener(DispatcherListener listener) {
        this.listener = listener;
    }

    private Message roleMessage(int what) {
        Message m = Message.obtain(null, what);
        // arg1 carries the pid, and replyTo lets the service answer this process.
        m.arg1 = pid;
        m.replyTo = replyTo;
        return m;
    }

    @Override
    public void onResume() {
        handler.post(new MessageForwardTask(this, roleMessage(4)));
    }

    @Override
    public void onPause() {
        handler.post(new MessageForwardTask(this, roleMessage(5)));
    }

    @Override
    public synchronized void onStop() {
        // The pause message goes through processMessage, so when not registered it only joins the
        // queue, which onStop leaves in place.
        processMessage(roleMessage(5));
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        // Clearing the service and returning to IDLE means a later start binds again.
        service = null;
        state = STATE_IDLE;
    }

    @Override
    public synchronized int getState() {
        return state;
    }
}
