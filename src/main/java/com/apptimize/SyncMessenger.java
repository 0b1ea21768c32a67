/*
 * Relays experiment sync messages between client processes registered with one hub instance. In
 * service mode the instance owns a handler thread and publishes its Messenger as the shared one.
 * Clients register through handleRegister, get a reply with what 1, and are sent the stored
 * messages again. sendWithFlag broadcasts to clients and keeps the latest bundle per variant and
 * experiment. send compares a foreign sender's checksum with the local hash and dispatches
 * SYNC_ERROR on a mismatch. handleSyncRequest and handleRelease hand a single active id between
 * clients. Message codes: 1 registered, 2 duration, 3 data, 4 sync granted, 5 denied, 6 stop.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class SyncMessenger extends MessengerBridge
{
    /**
     * Bundle keys and log texts, looked up by index.
     */
    static final String[] STRINGS;

    static
    {
        // strings are kept obfuscated and decoded when the class is loaded
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            STRINGS[n] = decode(encoded[n]);
        }
    }

    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 21;
                    break;
                case 1:
                    mask = 4;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 104;
                    break;
                default:
                    mask = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private Messenger messenger = null;
    final boolean serviceMode;
    private HandlerHolder handlerHolder;

    /**
     * Keyed by client id; pruneDeadClients compares these ids with running process ids. clientIds
     * mirrors the keys and drives pruning.
     */
    private Map<Integer, Messenger> clientMessengers = new ConcurrentHashMap<>();
    private Set<Integer> clientIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    /**
     * Keyed by variant followed by experiment, and a later bundle replaces an earlier one. Sticky
     * bundles go to every registrant; pending ones go only to registrants whose id differs from
     * localId.
     */
    private Map<String, Bundle> stickyMessages = new ConcurrentHashMap<>();
    private Map<String, Bundle> pendingMessages = new ConcurrentHashMap<>();

    static final String TAG = SyncMessenger.class.getSimpleName();
    private final int localId;
    private final EventDispatcher dispatcher;
    private final Context context;
    private final ApptimizeCore core;
    private boolean stopped = false;

    /**
     * For each experiment, the ids that sent it values since the last recordDuration for that
     * experiment.
     */
    private Map<String, Set<Integer>> subscribers = new ConcurrentHashMap<>();
    /**
     * Id holding the sync grant; 0 means nobody holds it.
     */
    private int activeId = 0;

    public SyncMessenger(ApptimizeCore core, Context context, EventDispatcher dispatcher, int localId, boolean serviceMode)
    {
        this.core = core;
        this.context = context;
        this.dispatcher = dispatcher;
        this.localId = localId;
        this.serviceMode = serviceMode;
        if (serviceMode)
        {
            this.handlerHolder = HandlerHolder.create();
            this.messenger = new Messenger(new MessengerHandler(this, handlerHolder.getLooper()));
            // Static, so the most recently built service-mode instance replaces any earlier one
            // returned by getSharedMessenger.
            sharedMessenger = this.messenger;
        }
    }

    private static Messenger sharedMessenger = null;
    public static Messenger getSharedMessenger()
    {
        return sharedMessenger;
    }

    @Override
    public Messenger getMessenger()
    {
        // Outside service mode, the handler thread and the Messenger are created on the first
        // request.
        if (messenger == null)
        {
            this.handlerHolder = HandlerHolder.create();
            this.messenger = new Messenger(new MessengerHandler(this, handlerHolder.getLooper()));
        }
        return messenger;
    }

    private Set<Integer> subscribersFor(String experimentName)
    {
        // putIfAbsent followed by get makes concurrent first callers share one set instead of each
        // installing their own.
        subscribers.putIfAbsent(experimentName, Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>()));
        return subscribers.get(experimentName);
    }

    private void sendStickyTo(Messenger replyTo, Map<String, Bundle> sendWhat, int dest)
    {

        for (Map.Entry<String,Bundle> savedMessage : sendWhat.entrySet())
        {
            Message m = Message.obtain();
            m.what = 3;
            m.setData(savedMessage.getValue());
            sendWithRetry(replyTo, m, dest);
        }
    }

    private void sendWithRetry(Messenger replyTo, Message m, int dest)
    {

        // Only TransactionTooLargeException leads to a retry, at most 3 attempts 30 ms apart. Any
        // other RemoteException leaves success true and ends the loop after logging. After three
        // oversized failures the message is not sent.
        int maxAttempts = 3;
        boolean success = false;
        for (int i = 0; !success && i < maxAttempts; i++)
        {
            success = true;
            try
            {
                replyTo.send(m);
            } catch (RemoteException e)
            {
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass()))
                {
                    // send fail
                    success = false;
                    try
                    {
                        // wait 30ms before trying again
                        Thread.sleep(30);
                    } catch (InterruptedException ex)
                    {
                        //Pass
                    }
                } else
                {
                    Logger.logErrorForcedThrowable(TAG, STRINGS[0], e);
                    // Clearing the grant lets other clients obtain it in handleSyncRequest instead
                    // of being denied by an unreachable holder.
                    if (activeId == dest)
                    {
                        // the active client could not be reached, reset
                        activeId = 0;
                    }
                }
            }
        }
    }

    public void handleRegister(Message msg)
    {
        int id = msg.getData().getInt(STRINGS[16]);
        // Registering the same id again replaces its Messenger.
        clientIds.add(id);
        clientMessengers.put(id, msg.replyTo);
        // tell the client they are now registered
        Message m = Message.obtain();
        m.what = 1;
        sendWithRetry(msg.replyTo, m, id);
        // A stopped hub answers a late registrant with stop (what 6) instead of sending stored
        // messages again.
        if (stopped)
        {
            Message stopMsg = Message.obtain();
            stopMsg.what = 6;
            sendWithRetry(msg.replyTo, stopMsg, id);
        } else
        {
            // This matches sendWithFlag, which never delivers non-sticky messages to the local id.
            if (id != localId)
            {
                this.sendStickyTo(msg.replyTo, this.pendingMessages, id);
            }
            this.sendStickyTo(msg.replyTo, this.stickyMessages, id);
        }
    }

    @Override
    public void send(Message msg)
    {
        Bundle data = msg.getData();
        String experiment = data.getString(STRINGS[5]);
        String variant = data.getString(STRINGS[4]);
        long senderChecksum = data.getLong(STRINGS[2]);
        Object[] args = (Object[]) data.getSerializable(STRINGS[6]);

        final Experiment handler = core.getHandler(experiment);

        int id = data.getInt(STRINGS[1]);
        // The sender is recorded before the check below, so a set of size 1 means it is the only
        // sender for this experiment so far.
        subscribersFor(experiment).add(id);
        if (id != this.localId)
        {
            Logger.logDebugLocal(SyncMessenger.TAG, STRINGS[7] + variant + STRINGS[3] + experiment);

            long hash = handler.getValueHash(variant, args);
            // Example: the first foreign sender reports checksum 5 while the local handler hashes
            // the same variant and args to 7. The local id is added, so later senders no longer
            // see a set of size 1 and the mismatch is reported once per round.
            if (subscribersFor(experiment).size() == 1 && senderChecksum != hash)
            {
                subscribersFor(experiment).add(this.localId);
                Logger.logWarning(SyncMessenger.TAG, String.format(STRINGS[8], variant, experiment, Arrays.toString(args), senderChecksum, hash));
                dispatcher.dispatch(EventType.SYNC_ERROR, new ActionPayload2(this, experiment, variant, args, senderChecksum, hash));
            }
        }

        // Callbacks fire for every message, whether it is local or foreign and whether the
        // checksums match or not.
        handler.getCallbacks().fire();
    }

    @Override
    public void sendWithFlag(Message msg, boolean isSticky)
    {
        // Pruning first skips processes that have exited.
        this.pruneDeadClients();
        for (Map.Entry<Integer,Messenger> client : clientMessengers.entrySet())
        {
            // The local id receives only sticky messages.
            if (isSticky || client.getKey() != this.localId)
            {
                // Message.obtain(msg) makes a copy, so each client gets its own Message object.
                Message m = Message.obtain(msg);
                m.what = 3;
                this.sendWithRetry(client.getValue(), m, client.getKey());
            }
        }
        Bundle data = msg.getData();
        String experiment = data.getString(STRINGS[9]);
        String variant = data.getString(STRINGS[10]);

        String label = variant + ""+ experiment;
        if (isSticky)
        {
            this.stickyMessages.put(label, data);
        } else
            pendingMessages.put(label, data);
    }

    @Override
    public void logEvent(String name, String experiment, Object... args)
    {
        ArgChecks.validate(args);
        Bundle message = new Bundle();
        message.putString(STRINGS[11], experiment);
        message.putString(STRINGS[12], name);
        // Events carry a fixed checksum of 0.
        message.putLong(STRINGS[14], 0L);
        message.putInt(STRINGS[15], this.localId);
        message.putSerializable(STRINGS[13], args);
        Message m = Message.obtain();
        m.what = 3;
        m.setData(message);
        // Sent as non-sticky, so other clients receive it now, and later registrants get it from
        // pendingMessages.
        this.sendWithFlag(m, false);
    }

    @Override
    public void recordDuration(String experiment, long durationNano)
    {
        this.pruneDeadClients();
        Bundle data = new Bundle();
        data.putString(STRINGS[17], experiment);
        data.putLong(STRINGS[18], durationNano);
        Message m = Message.obtain();
        m.what = 2;
        m.setData(data);

        // send duration message to all clients except:
        //    the local id
        //    or the only subscriber for this experiment
        for (Map.Entry<Integer,Messenger> client : clientMessengers.entrySet())
        {
            // Example: with subscribers {42}, client 42 gets no duration message; with {42, 7},
            // both get it. The local id never gets one.
            if (!client.getKey().equals(this.localId) && !this.isSubscribed(client.getKey(), experiment))
            {
                this.sendWithRetry(client.getValue(), Message.obtain(m), client.getKey());
            }
        }
        // Clearing restarts the check in send, so the next sender after a duration is again
        // treated as the first.
        this.subscribersFor(experiment).clear();
    }

    final void handleSyncRequest(Message msg)
    {
        Messenger replyTo = msg.replyTo;
        int id = msg.arg1;
        Message m = Message.obtain();
        m.what = 5;
        // Example: with activeId 0, id 42 is granted (what 4); id 7 is then denied (what 5) until
        // 42 sends a release.
        if (this.activeId == id || this.activeId == 0)
        {
            this.activeId = id;
            m.what = 4;
        }
        sendWithRetry(replyTo, m, id);
    }

    final void handleRelease(Message msg)
    {
        int id = msg.arg1;
        // A release from an id that does not hold the grant is ignored.
        if (this.activeId == id) {
            this.activeId = 0;
        }
    }

    /**
     * Marks this messenger as stopped and notifies all clients.
     * Calling it multiple times has no effect
     */
    final void stop()
    {
        // The stopped flag also makes handleRegister send stop to clients that register later.
        if (!this.stopped)
        {
            this.stopped = true;
            Message m = Message.obtain();
            m.what = 6;
            for (Map.Entry<Integer, Messenger> client : clientMessengers.entrySet())
            {
                this.sendWithRetry(client.getValue(), Message.obtain(m), client.getKey());
            }
        }
    }

    private void pruneDeadClients()
    {
        // Ids missing from the running process ids are removed from both clientIds and
        // clientMessengers.
        Set<Integer> pids = StorageUtil.getRunningProcessIds(this.context);
        Iterator<Integer> it = clientIds.iterator();
        while (it.hasNext())
        {
            Integer id = it.next();
            if (!pids.contains(id))
            {
                it.remove();
                clientMessengers.remove(id);
            }
        }
    }

    private boolean isSubscribed(int id, String experiment)
    {
        // True only when id is the single subscriber for the experiment.
        return this.subscribersFor(experiment).size() == 1 && this.subscribersFor(experiment).contains(id);
    }
}
