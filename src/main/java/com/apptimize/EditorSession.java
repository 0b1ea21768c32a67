/*
 * Keeps one live editor connection for a session and exchanges JSON messages over it. The channel
 * opens only when the session is not closed, not suspended and not paused, and recording is
 * enabled. setPaused, setSuspended, setRecordingEnabled and close change those flags under the
 * object lock, then call openChannel or closeChannel. Incoming messages reach handleMessage, which
 * picks a branch by the message type and calls the config store, the event recorder or the command
 * listener. Outgoing messages are built as JSON: send wraps them in an envelope, and sendWhenReady
 * holds them in pendingMessages until a ready message arrives, when sendPending drains them.
 */
package com.apptimize;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSession implements ImageSource, SessionManager {

    static final String LOG_TAG;
    final String appKey;
    final String environment;
    final EditorChannel channel;
    final String userId;
    private final String configName;
    private final ConfigStore configStore;
    private final EventRecorder eventRecorder;
    private final Experiment flushTask;
    final Experiment syncTask;
    /**
     * Starts at construction time; syncForeground compares against it but does not change it.
     */
    final AtomicReference<Date> lastSyncDate;
    SdkContext state;
    private final BoundedQueue<JSONObject> pendingMessages;
    JsonEventListener commandListener;
    /**
     * Becomes true when the ready message is handled; sendWhenReady sends directly only while it
     * is true.
     */
    private boolean ready;
    /**
     * Starts true, so connect() opens nothing until setPaused(false) has been called.
     */
    private boolean paused;
    private boolean suspended;
    private boolean closed;
    private boolean recording;
    private boolean noticeLogged;
    private boolean sendUserOnConnect;
    // When non-zero, handlers fall through to the following checks instead of returning.
    public static int fallThrough;
    private static final String[] strings;

    static {
        // Encoded string table, decoded in place with a repeating five-value XOR key.
        String[] table = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Each entry is transformed character by character, and the key position restarts at zero
        // for every entry, so the five key values cycle within one entry only.
        for (int index = 0; index < table.length; index++) {
            char[] chars = table[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 36;
                        break;
                    case 1:
                        key = 67;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 107;
                        break;
                    default:
                        key = 13;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // The transformed entries are interned, then the whole table becomes the shared
            // strings array that supplies every log text and JSON key below.
            table[index] = new String(chars).intern();
        }
        strings = table;
        LOG_TAG = EditorSession.class.getSimpleName();
    }

    /**
     * The fields are assigned before createFlushTask, createSyncTask and addListener run, because
     * those calls read this.state or receive this. state must be non-null, since its recorder and
     * dispatcher are read here. The counter is bumped only when fallThrough is non-zero at
     * construction.
     */
    public EditorSession(String appKey, String userId, String environment, String configName, RequestSender sender, ConfigStore configStore, SdkContext state, boolean suspended, boolean recording, boolean sendUserOnConnect) {
        int flag = fallThrough;
        this.lastSyncDate = new AtomicReference<>(new Date());
        // Outgoing messages that wait for the ready message, created with a bound of 10.
        this.pendingMessages = new BoundedQueue<>(10);
        this.ready = false;
        this.paused = true;
        this.closed = false;
        this.noticeLogged = false;
        this.appKey = appKey;
        this.userId = userId;
        this.environment = environment;
        this.configName = configName;
        this.channel = new EditorChannel(configName, sender, new SessionChannelListener(this), state);
        this.configStore = configStore;
        this.eventRecorder = state.getEventRecorder();
        this.state = state;
        this.suspended = suspended;
        this.recording = recording;
        this.sendUserOnConnect = sendUserOnConnect;
        this.flushTask = createFlushTask();
        this.syncTask = createSyncTask();
        configStore.addListener(new SessionSnapshotListener(this));
        if (flag != 0) {
            Counter.count++;
        }
    }

    /**
     * Does nothing unless every gate in openChannel passes; a fresh session is still paused, so
     * setPaused(false) is needed first.
     */
    public synchronized void connect() {
        openChannel();
    }

    private synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    private synchronized boolean isReady() {
        return this.ready;
    }

    public void registerWith(ActionFactory flags) {
        flags.resolve(new ActivityLifecycleListener(this));
    }

    public void setCommandListener(JsonEventListener commandListener) {
        this.commandListener = commandListener;
    }

    /**
     * Returns the later of the given time and the last sync time, and pauses the session when the
     * given time is strictly later. Example: with a last sync of 1000 ms, a given 1500 ms pauses
     * and returns 1500; a given 1000 or 900 returns 1000 and changes nothing.
     */
    public long syncForeground(Date apptimizeTime) {
        Logger.logDebug(LOG_TAG, strings[62] + this.lastSyncDate.get().getTime() + strings[61] + apptimizeTime.getTime());
        if (apptimizeTime.after(this.lastSyncDate.get())) {
            setPaused(true);
            return apptimizeTime.getTime();
        }
        return this.lastSyncDate.get().getTime();
    }

    /**
     * Unlike the other setters, it acts even when the value is unchanged: true closes the channel
     * again, and false retries openChannel, which still stays shut if the session is suspended,
     * closed or not recording.
     */
    synchronized void setPaused(boolean paused) {
        Logger.logDebug(LOG_TAG, strings[0] + paused);
        this.paused = paused;
        if (paused) {
            closeChannel();
            if (fallThrough == 0) {
                return;
            }
        }
        openChannel();
    }

    /**
     * A call with the current value returns at once, so the channel is not closed or reopened.
     */
    public synchronized void setSuspended(boolean suspended) {
        if (this.suspended == suspended) {
            return;
        }
        this.suspended = suspended;
        if (suspended) {
            closeChannel();
            if (fallThrough == 0) {
                return;
            }
        }
        openChannel();
    }

    /**
     * This gate works the other way round from the others: enabling tries to open the channel and
     * disabling closes it. A call with the current value does nothing.
     */
    public synchronized void setRecordingEnabled(boolean active) {
        if (this.recording == active) {
            return;
        }
        this.recording = active;
        if (active) {
            openChannel();
            if (fallThrough == 0) {
                return;
            }
        }
        closeChannel();
    }

    /**
     * Closing is final, because closed is never cleared, so openChannel returns early from then
     * on.
     */
    public synchronized void close() {
        this.closed = true;
        closeChannel();
    }

    /**
     * Not synchronized itself, but every caller shown is a synchronized method, so it runs under
     * the object lock.
     */
    private void closeChannel() {
        this.channel.close();
    }

    /**
     * All four gates must pass before the channel opens. On the first open only, a forced log
     * names the environment. When sendUserOnConnect is set, a user-id message also goes through
     * sendWhenReady, so it is queued if the ready message has not arrived yet.
     */
    private synchronized void openChannel() {
        if (this.closed) {
            return;
        }
        if (this.suspended) {
            return;
        }
        if (this.paused) {
            return;
        }
        if (!this.recording) {
            return;
        }
        // The pause notice is only logged once.
        if (!this.noticeLogged) {
            Logger.logInfoForced(LOG_TAG, String.format(strings[58], this.environment));
            if (this.sendUserOnConnect) {
                sendUserId(strings[60]);
            }
            Logger.logInfo(LOG_TAG, strings[59] + this.configName);
            this.noticeLogged = true;
        }
        this.channel.open();
    }

    // Dispatches an incoming message according to its type field.
    public void handleMessage(JSONObject msg, SdkContext config) {
        // The flag is read once per message. With it zero, each matched branch returns after its
        // work, and a type that matches no branch ends in the warning and reconnect at the bottom.
        int flag = fallThrough;
        String type = msg.optString(strings[20]);
        if (type == null) {
            Logger.logError(LOG_TAG, strings[4]);
            this.channel.reconnect();
            if (flag == 0) {
                return;
            }
        }
        // Restores the stored config, then tells the listener to clear when one is set; without a
        // listener it returns at once, whatever the flag.
        if (type.equals(strings[29])) {
            this.configStore.restore();
            if (this.commandListener == null) {
                return;
            }
            this.commandListener.onClear();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(strings[28])) {
            logEditorMessage(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(strings[1])) {
            handleCommand(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(strings[23])) {
            restore();
            if (flag == 0) {
                return;
            }
        }
        // This type is ignored: the branch returns without doing anything, even when the flag is
        // non-zero.
        if (type.equals(strings[9])) {
            return;
        }
        // With a recorder, the events are flushed directly; only when there is no recorder is the
        // work handed to the flush task, with a zero argument.
        if (type.equals(strings[2])) {
            if (this.eventRecorder != null) {
                this.eventRecorder.flush();
                if (flag == 0) {
                    return;
                }
            }
            this.flushTask.track(strings[17], 0L, new Object[0]);
            if (flag == 0) {
                return;
            }
        }
        // Each listener branch logs an error when no listener is set and, with the flag zero,
        // returns without calling it.
        if (type.equals(strings[5])) {
            if (this.commandListener == null) {
                Logger.logError(LOG_TAG, strings[21]);
                if (flag == 0) {
                    return;
                }
            }
            this.commandListener.onEventSent(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(strings[3])) {
            if (this.commandListener == null) {
                Logger.logError(LOG_TAG, strings[33]);
                if (flag == 0) {
                    return;
                }
            }
            this.commandListener.onEventFailed(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(strings[24])) {
            if (this.commandListener == null) {
                Logger.logError(LOG_TAG, strings[15]);
                if (flag == 0) {
                    return;
                }
            }
            this.commandListener.onEventQueued(msg);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(strings[25])) {
            if (this.commandListener == null) {
                Logger.logError(LOG_TAG, strings[8]);
                if (flag == 0) {
                    return;
                }
            }
            this.commandListener.onConfigUpdated(msg);
            if (flag == 0) {
                return;
            }
        }
        // Passes the message to the listener first and then asks it to clear, in that order.
        if (type.equals(strings[31])) {
            if (this.commandListener == null) {
                Logger.logError(LOG_TAG, strings[6]);
                if (flag == 0) {
                    return;
                }
            }
            this.commandListener.onStateChanged(msg);
            this.commandListener.onClear();
            if (flag == 0) {
                return;
            }
        }
        // ready is set before the queue is drained, so sendWhenReady calls made from now on send
        // straight away instead of adding to pendingMessages.
        if (type.equals(strings[16])) {
            setReady(true);
            Apptimize.handleEnabled();
            sendPending();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(strings[13])) {
            if (this.commandListener == null) {
                Logger.logError(LOG_TAG, strings[18]);
                if (flag == 0) {
                    return;
                }
            }
            this.commandListener.onErrorDetail(msg);
            if (flag == 0) {
                return;
            }
        }
        // Parses a config from a nested object, previews it in the store with an empty id set, and
        // sends its enrollments back with default load options. A config error logs and returns
        // whatever the flag; a JSON error returns only when the flag is zero.
        if (type.equals(strings[10])) {
            try {
                ApptimizeConfig parsed = (ApptimizeConfig) JsonAction.fromJson(msg.getJSONObject(strings[19]), config);
                this.configStore.preview(parsed, new HashSet<Long>());
                sendExperiments(parsed.getEnrollments(), new LoadOptions(null, null, null, null, null, 0, -1));
                return;
            } catch (ConfigException e2) {
                Logger.logErrorThrowable(LOG_TAG, strings[27], e2);
                return;
            } catch (JSONException e3) {
                Logger.logErrorThrowable(LOG_TAG, strings[12], e3);
                if (flag == 0) {
                    return;
                }
            }
        }
        if (type.equals(strings[26])) {
            sendVariableNames();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(strings[34])) {
            // Code 8 closes the session for good and logs a forced error; the server URL is
            // appended only when it differs from the channel's default. Any other code logs a
            // warning and reconnects.
            if (msg.optInt(strings[22]) == 8) {
                close();
                String errorMessage = "";
                if (!EditorChannel.DEFAULT_URL.equals(this.channel.getServerUrl())) {
                    errorMessage = strings[32] + this.channel.getServerUrl();
                }
                Logger.logErrorForced(LOG_TAG, strings[7] + errorMessage + strings[30]);
                if (flag == 0) {
                    return;
                }
            }
            Logger.logWarning(LOG_TAG, strings[11] + msg);
            this.channel.reconnect();
            if (flag == 0) {
                return;
            }
        }
        // Reached by any type that no branch matched: the message is logged and the channel
        // reconnects.
        Logger.logWarning(LOG_TAG, strings[14] + msg);
        this.channel.reconnect();
    }

    public void flushEvents() {
        this.eventRecorder.flush();
    }

    public boolean isConnected() {
        return this.channel.isConnected();
    }

    /**
     * Wraps the message in an envelope that holds a fixed type and the message under a payload
     * key, then sends it at once, ready or not. On a JSON error the failure is logged and nothing
     * is sent.
     */
    public void send(JSONObject message) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(strings[75], strings[78]);
            jSONObject.put(strings[76], message);
            this.channel.send(jSONObject);
        } catch (JSONException e2) {
            Logger.logErrorThrowable(LOG_TAG, strings[77], e2);
        }
    }

    /**
     * Sends at once after the ready message and otherwise queues. The queue's bound is 10, and
     * what happens past that bound is up to BoundedQueue.
     */
    public void sendWhenReady(JSONObject message) {
        if (isReady()) {
            send(message);
            if (fallThrough == 0) {
                return;
            }
        }
        this.pendingMessages.add(message);
    }

    /**
     * takeAll empties the queue, and each message goes through send, so it gets the envelope. With
     * fallThrough non-zero, the loop stops after the first message.
     */
    private void sendPending() {
        int flag = fallThrough;
        for (JSONObject queued : this.pendingMessages.takeAll()) {
            send(queued);
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Logs one string field of the message; if that field is missing, getString throws and the
     * failure is logged instead.
     */
    public void logEditorMessage(JSONObject data) {
        try {
            Logger.logInfo(LOG_TAG, strings[40] + data.getString(strings[39]));
        } catch (JSONException e2) {
            Logger.logErrorThrowable(LOG_TAG, strings[41], e2);
        }
    }

    private void handleCommand(JSONObject command) {
        throw new UnsupportedOperationException(strings[57]);
    }

    private void restore() {
        this.configStore.restore();
    }

    /**
     * Goes through send, so it leaves immediately, even before the ready message. The variant key
     * is the enrollment's experiment name, and the counts map becomes a nested JSON object.
     */
    public void sendActionCounts(String experimentName, Enrollment variant, Map<String, Object> actionToCounts) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(strings[68], strings[67]);
            jSONObject.put(strings[70], experimentName);
            jSONObject.put(strings[66], variant.getKey());
            jSONObject.put(strings[69], new JSONObject(actionToCounts));
            send(jSONObject);
        } catch (JSONException e3) {
            Logger.logError(LOG_TAG, strings[65]);
        }
    }

    /**
     * Goes through sendWhenReady, so it is queued until the ready message arrives.
     */
    public void sendUserId(String userID) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(strings[35], strings[38]);
            jSONObject.put(strings[36], userID);
            sendWhenReady(jSONObject);
        } catch (JSONException e3) {
            Logger.logError(LOG_TAG, strings[37]);
        }
    }

    /**
     * Also queued until ready; the log line after it is written whether the message was sent or
     * queued.
     */
    public void sendTime(long time) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(strings[42], strings[45]);
            jSONObject.put(strings[46], time);
            sendWhenReady(jSONObject);
            Apptimize.logMessage(strings[43]);
        } catch (JSONException e2) {
            Logger.logError(LOG_TAG, strings[44]);
        }
    }

    /**
     * Builds one entry per enrollment with the given options. With the flag zero, enrollments
     * whose id is null are skipped; with it non-zero, only the first enrollment is added.
     */
    public void sendExperiments(List<Enrollment> experiments, LoadOptions options) {
        int flag = fallThrough;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(strings[48], strings[50]);
            JSONArray jSONArray = new JSONArray();
            for (Enrollment experiment : experiments) {
                Long id = experiment.getId();
                if (id == null && flag == 0) {
                    continue;
                }
                jSONArray.put(new ExperimentJson(this, id, experiment, options));
                if (flag != 0) {
                    break;
                }
            }
            jSONObject.put(strings[49], jSONArray);
            send(jSONObject);
        } catch (JSONException e7) {
            Logger.logError(LOG_TAG, strings[47]);
        }
    }

    /**
     * Sends the names of the store's variables straight through the channel, without the envelope
     * that send adds and without waiting for ready.
     */
    public void sendVariableNames() {
        int flag = fallThrough;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(strings[54], strings[53]);
            JSONArray jSONArray = new JSONArray();
            for (String key : this.configStore.getVars().keySet()) {
                jSONArray.put(key);
                if (flag != 0) {
                    break;
                }
            }
            jSONObject.put(strings[51], jSONArray);
            this.channel.send(jSONObject);
        } catch (JSONException e4) {
            Logger.logError(LOG_TAG, strings[52]);
        }
    }

    /**
     * Works like sendVariableNames, but also looks up each variable's current value in the store
     * by name and sends it with the variable.
     */
    public void sendVariables() {
        int flag = fallThrough;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(strings[73], strings[72]);
            JSONArray jSONArray = new JSONArray();
            for (ApptimizeVar variable : this.configStore.getVars().values()) {
                String name = variable.getName();
                Object value = this.configStore.getVariableValue(name);
                jSONArray.put(new VariableJson(this, variable, name, value));
                if (flag != 0) {
                    break;
                }
            }
            jSONObject.put(strings[71], jSONArray);
            this.channel.send(jSONObject);
        } catch (JSONException e2) {
            Logger.logError(LOG_TAG, strings[74]);
        }
    }

    /**
     * Binds a method found by reflection to the state's dispatcher; if the lookup fails, the error
     * is logged and null is returned, so syncTask stays null.
     */
    private Experiment createSyncTask() {
        Experiment task = null;
        try {
            task = new LoaderFactory(this).bind(strings[63], EditorSession.class.getDeclaredMethod("", Date.class)).build(this.state.getDispatcher());
        } catch (NoSuchMethodException e) {
            Logger.logErrorThrowable(LOG_TAG, strings[64], e);
        }
        return task;
    }

    /**
     * Same as createSyncTask, but for the flush task, with a method that takes no arguments.
     */
    private Experiment createFlushTask() {
        Experiment timer = null;
        try {
            timer = new LoaderFactory(this).bind(strings[55], EditorSession.class.getDeclaredMethod("")).build(this.state.getDispatcher());
        } catch (NoSuchMethodException e) {
            Logger.logErrorThrowable(LOG_TAG, strings[56], e);
        }
        return timer;
    }

    /**
     * getTimestamp returns a constant zero, and the start, stop and flush overrides below have
     * empty bodies.
     */
    @Override
    public long getTimestamp() {
        return 0L;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void flush() {
    }
}
