/*
 * A generation counter tags each connection's listener, so callbacks from a dropped or replaced
 * connection are ignored. The wanted flag records whether the caller wants the channel open. A
 * lost connection is reopened after RETRY_SECONDS only while wanted is still true. A connection
 * counts as connected only after status 101, the HTTP switching-protocols code, and until then
 * send drops messages. All mutable state is guarded by this object's monitor.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The editor channel: one connection at a time to the server's channel for this app. Opens and closes on
 * request, opens again a while after the connection is lost, sends JSON messages and hands incoming ones on.
 */
class EditorChannel {
    private static final String LOG_TAG = EditorChannel.class.getSimpleName();
    static final String DEFAULT_URL = "";
    private static final String CHANNEL_PATH = "/channel/";
    /**
     * Delay before a lost, still wanted connection is reopened.
     */
    private static final long RETRY_SECONDS = 5;

    private final String name;
    private final RequestSender sender;
    private final SessionChannelListener listener;
    private final SdkContext state;
    /**
     * Non-null from the moment a connection is requested until it is dropped or lost, so it also
     * covers a connection still opening.
     */
    private RequestHandle handle;
    /**
     * Bumped on every open and every drop. Only the listener holding the current value may change
     * state.
     */
    private int generation;
    private boolean wanted;
    private boolean connected;

    EditorChannel(String name, RequestSender sender, SessionChannelListener listener, SdkContext state) {
        this.name = name;
        this.sender = sender;
        this.listener = listener;
        this.state = state;
    }

    /** The server the channel connects to. */
    String getServerUrl() {
        String url = state.getSettings().getServerUrl();
        return url != null ? url : DEFAULT_URL;
    }

    /** Opens the channel unless it is open. */
    synchronized void open() {
        // Set before the address checks, so it stays true even when no connection is started.
        wanted = true;
        // A connection that is already open or still opening is left alone.
        if (handle != null) {
            return;
        }
        URI uri;
        try {
            uri = new URI(getServerUrl() + CHANNEL_PATH + name);
        } catch (URISyntaxException ex) {
            Logger.logErrorThrowable(LOG_TAG, "bad channel address", ex);
            return;
        }
        // A URI without a host cannot be connected, so open logs a warning and stops.
        if (uri.getHost() == null) {
            Logger.logWarning(LOG_TAG, "no channel server");
            return;
        }
        // A new generation before sending makes this listener the current one, and every older
        // listener becomes stale.
        generation++;
        handle = sender.send(uri, new ChannelListener(generation), new ArrayList<Pair<String, String>>());
    }

    /** Closes the channel. */
    synchronized void close() {
        // Cleared first, so a retry already scheduled sees false and does not reopen.
        wanted = false;
        drop();
    }

    synchronized boolean isConnected() {
        return connected;
    }

    /** Drops the connection and opens a new one. */
    synchronized void reconnect() {
        // open sets wanted again, so reconnect also reopens a channel that was closed.
        drop();
        open();
    }

    synchronized void send(JSONObject message) {
        // Messages sent before status 101 arrives, or after a loss, are dropped, not queued.
        if (!connected) {
            Logger.logDebug(LOG_TAG, "not connected, message dropped");
            return;
        }
        handle.send(message.toString());
    }

    private void drop() {
        // Bumping the generation makes the closed connection's own onComplete or onFailure stale,
        // so onLost ignores it and schedules no retry.
        generation++;
        connected = false;
        if (handle != null) {
            handle.close();
            handle = null;
        }
    }

    private synchronized boolean isCurrent(int connection) {
        return connection == generation;
    }

    private synchronized void onLost(int connection) {
        // Only the current connection's loss counts. After close or reconnect, the generation no
        // longer matches.
        if (connection != generation) {
            return;
        }
        connected = false;
        handle = null;
        if (wanted) {
            // The retry takes the monitor and checks wanted again, because close may run during
            // the delay. open then does nothing if a connection already exists.
            ThreadPools.scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (EditorChannel.this) {
                        if (wanted) {
                            open();
                        }
                    }
                }
            }, RETRY_SECONDS, TimeUnit.SECONDS);
        }
    }

    private class ChannelListener implements ResponseListener {
        private final int connection;

        ChannelListener(int connection) {
            this.connection = connection;
        }

        @Override
        public void onStatus(int code, String reason) {
            synchronized (EditorChannel.this) {
                // A stale listener, or any status other than 101, leaves connected false.
                if (!isCurrent(connection) || code != 101) {
                    return;
                }
                connected = true;
            }
            Logger.logDebug(LOG_TAG, "connected " + name);
            // Called outside the monitor, after connected has been set.
            listener.onOpen();
        }

        @Override
        public void onText(String text) {
            // Text from a stale connection is ignored. Text that is not a JSON object is logged
            // and not passed on.
            if (!isCurrent(connection)) {
                return;
            }
            try {
                listener.onMessage(new JSONObject(text));
            } catch (JSONException ex) {
                Logger.logErrorThrowable(LOG_TAG, "bad message", ex);
            }
        }

        @Override
        public void onData(byte[] binary) {
            Logger.logDebug(LOG_TAG, "binary message ignored");
        }

        @Override
        public void onFailure(Exception exception) {
            Logger.logWarningThrowable(LOG_TAG, "connection failed", exception);
            // Failure and normal completion both end in onLost, which decides whether to retry.
            onLost(connection);
        }

        @Override
        public void onComplete() {
            Logger.logDebug(LOG_TAG, "connection closed");
            onLost(connection);
        }
    }
}
