/*
 * Coordinates the SDK's dispatcher, storage lock and messenger to the service process. It also
 * holds registered experiment handlers by key. Before start, the constructor installs default and
 * no-op implementations so that calls made early do not hit null fields. start requires the
 * Application context and swaps in context-backed storage and an app dispatcher. It creates a
 * SyncMessenger only when the current process is the service's process. Sends and duration
 * tracking are ignored before start. After start, those calls and logging succeed only in that
 * process, and elsewhere a wrong-process event is reported.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// Manages communication with Apptimize service
public class ApptimizeCore {
    private static final String LOG_TAG = ApptimizeCore.class.getSimpleName();
    /**
     * Public and static, so a single value is shared by every instance.
     */
    public static int debugLevel = 0;

    private boolean started = false;
    private Context context;
    private Dispatcher dispatcher;
    private StoreLock storage;
    private MessengerBridge serviceMessenger;
    /**
     * Makes onStop forward to the dispatcher only once until onResume clears it through reset.
     */
    private boolean stopped = false;
    private boolean disabled = false;
    private boolean serviceRunning = false;
    /**
     * Caches the process-name comparison so it runs once after start.
     */
    private boolean checkedService = false;
    /**
     * Captured once at construction and handed to the messenger and dispatcher created in start.
     */
    private int pid = android.os.Process.myPid();

    private EventDispatcher connection;
    private Map<String, Experiment> handlers;

    /**
     * Defaults keep every method usable before start: a no-op messenger, a default dispatcher and
     * a default storage lock.
     */
    public ApptimizeCore(EventDispatcher connection) {
        this.connection = connection;
        this.storage = new DefaultStoreLock();
        this.handlers = new HashMap<String, Experiment>();
        this.dispatcher = new DefaultDispatcher(this);
        serviceMessenger = new NoOpSyncMessenger();
    }

    /**
     * A second registration with the same key replaces the earlier handler, and the dispatcher is
     * notified on every call.
     */
    public void registerHandler(String key, Experiment handler) {
        handlers.put(key, handler);
        dispatcher.onHandlerRegistered();
    }

    public void start(Context c) {
        // An Activity or any other non-Application context is rejected, and so is null, since
        // instanceof is false for null.
        if (!(c instanceof Application)) {
            throw new IllegalArgumentException(strings[4]);
        }

        this.context = c;
        this.storage = new ContextStoreLock(c, strings[2]);
        // started must be true before isServiceRunning is called. Otherwise that check returns
        // true without comparing process names.
        started = true;
        // Outside the service process the messenger becomes null. Methods that use it therefore
        // check the process first.
        serviceMessenger = isServiceRunning() ? new SyncMessenger(this, c, connection, getPid(), disabled) : null;
        dispatcher = new AppDispatcher(this, c, connection, getPid(), SyncMessenger.getSharedMessenger());
        dispatcher.start();
        Logger.logDebugLocal(LOG_TAG, strings[3]);
    }

    /**
     * Returns null before start and in any process other than the service's.
     */
    public Messenger getMessenger() {
        return started && serviceMessenger != null ? serviceMessenger.getMessenger() : null;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Reports true before start, when no context exists to compare, so early calls go to the no-op
     * messenger.
     */
    public boolean isServiceRunning() {
        if (!started) {
            return true;
        }

        if (!checkedService) {
            String serviceProcessName = StorageUtil.getServiceProcessName(context, ApptimizeService.class.getName());
            String appProcessName = StorageUtil.getCurrentProcessName(context);
            // If the service is declared in a process whose name differs from the current
            // process's, the result is false and stays false for this instance.
            serviceRunning = serviceProcessName.equals(appProcessName);
            checkedService = true;
            Logger.logDebugLocal(LOG_TAG, strings[1] + StorageUtil.getServiceProcessName(context, ApptimizeService.class.getName()));
            Logger.logDebugLocal(LOG_TAG, strings[0] + StorageUtil.getCurrentProcessName(context));
        }

        return serviceRunning;
    }

    private int getPid() {
        return pid;
    }

    public boolean isDisabled() {
        return disabled;
    }

    void disable() {
        disabled = true;
    }

    /**
     * A new Exception is created only to capture the calling stack for the error log and the
     * WRONG_PROCESS report.
     */
    public boolean ensureAvailable() {
        if (!isServiceRunning()) {
            Logger.logErrorThrowable(LOG_TAG, strings[6], new Exception());
            connection.report(EventType.WRONG_PROCESS, new Exception());
            return false;
        }
        return true;
    }

    public void runGuarded(Counter runnable) {
        try {
            // If begin throws, end is not called. Once begin succeeds, the finally block releases
            // storage even when run throws.
            storage.begin();
            try {
                runnable.run();
            } finally {
                storage.end();
            }
        } catch (Exception e) {
            // Storage failures arrive as undeclared IOExceptions; anything else passes through
            if (!(e instanceof IOException)) {
                throw e;
            }
            // IOExceptions are logged and reported as a storage failure and are not rethrown, so
            // the caller continues.
            Logger.logErrorThrowable(LOG_TAG, strings[7], e);
            connection.report(EventType.STORAGE_FAILURE, e);
        }
    }

    public void logEvent(String key, String methodName, long checksum, Object[] args) {
        dispatcher.logEvent(key, methodName, checksum, args);
    }

    public void logEventAsync(final String key, String methodName, long checksum, Object[] args) {
        dispatcher.logEventAsync(key, methodName, checksum, args);
    }

    /**
     * Unlike track, calls outside the service process are dropped silently, with no wrong-process
     * report.
     */
    public void logMessage(final String key, final String methodName, Object... args) {
        if (isServiceRunning()) {
            serviceMessenger.logEvent(key, methodName, args);
        }
    }

    /**
     * Ignored before start. After start, outside the service process, it reports WRONG_PROCESS and
     * records nothing.
     */
    public void track(String event, long timeIntervalInMillieseconds) {
        if (!started) {
            return;
        }
        if (!ensureAvailable()) {
            return;
        }
        serviceMessenger.recordDuration(event, timeIntervalInMillieseconds);
    }

    public void setListener(DispatcherListener l) {
        dispatcher.setListener(l);
    }

    public void onResume() {
        Logger.logDebugLocal(LOG_TAG, strings[5]);
        // Clearing stopped first means the next onStop is forwarded again. For example, onStop,
        // onStop forwards once, and then onResume, onStop forwards a second time.
        reset();
        dispatcher.onResume();
    }

    public void onPause() {
        Logger.logDebugLocal(LOG_TAG, strings[8]);
        dispatcher.onPause();
    }

    public int getState() {
        return dispatcher.getState();
    }

    public void onStop() {
        if (!stopped) {
            stopped = true;
            dispatcher.onStop();
        }
    }

    void reset() {
        stopped = false;
    }

    /**
     * Queues the message through the messenger. dispatchMessageNow below differs only in passing
     * true to sendWithFlag.
     */
    void dispatchMessage(Message message) {
        if (!started) {
            return;
        }
        if (!ensureAvailable()) {
            return;
        }
        serviceMessenger.send(message);
    }

    void dispatchMessageNow(Message message) {
        if (!started) {
            return;
        }
        if (!ensureAvailable()) {
            return;
        }
        serviceMessenger.sendWithFlag(message, true);
    }

    Experiment getHandler(String key) {
        // Returns null for a key that was never registered.
        return this.handlers.get(key);
    }

    /**
     * Messages and log text used by this class, filled once by the static initializer below.
     */
    private static final String[] strings;
    static {
        String[] strs = new String[9];
        int stri = 0;
        String s = "";
        int i = -1;
        // Same scheme as the config table. The default branch fills slot 0, each case k fills slot
        // k+1, and case 7 fills slot 8 and publishes the 9-entry array.
        decode:
        while (true) {
            int current = i;
            char[] chars = s.toCharArray();
            int len = chars.length;
            int pos = 0;
            int pass;
            if (len == 1) {
                pass = 0;
            } else {
                pass = 1;
            }
            while (true) {
                if (pass == 0) {
                    char[] buf = chars;
                    int at = pos;
                    while (true) {
                        char ch = buf[at];
                        int key;
                        // The value XORed into each character is chosen by its position modulo 5.
                        switch (pos % 5) {
                            case 0:
                                key = 25;
                                break;
                            case 1:
                                key = 65;
                                break;
                            case 2:
                                key = 47;
                                break;
                            case 3:
                                key = 31;
                                break;
                            default:
                                key = 93;
                                break;
                        }
                        buf[at] = (char) (ch ^ key);
                        pos++;
                        if (len != 0) {
                            break;
                        }
                        buf = chars;
                        at = len;
                    }
                    pass = 1;
                    continue;
                }
                // Once every character has been processed, the interned text goes into slot stri
                // before the switch moves on.
                if (len <= pos) {
                    String str2 = new String(chars).intern();
                    switch (current) {
                        case 0:
                            strs[stri] = str2;
                            stri = 2;
                            s = "";
                            i = 1;
                            continue decode;
                        case 1:
                            strs[stri] = str2;
                            stri = 3;
                            s = "";
                            i = 2;
                            continue decode;
                        case 2:
                            strs[stri] = str2;
                            stri = 4;
                            s = "";
                            i = 3;
                            continue decode;
                        case 3:
                            strs[stri] = str2;
                            stri = 5;
                            s = "";
                            i = 4;
                            continue decode;
                        case 4:
                            strs[stri] = str2;
                            stri = 6;
                            s = "";
                            i = 5;
                            continue decode;
                        case 5:
                            strs[stri] = str2;
                            stri = 7;
                            s = "";
                            i = 6;
                            continue decode;
                        case 6:
                            strs[stri] = str2;
                            stri = 8;
                            s = "";
                            i = 7;
                            continue decode;
                        case 7:
                            strs[stri] = str2;
                            strings = strs;
                            break decode;
                        default:
                            strs[stri] = str2;
                            stri = 1;
                            s = "";
                            i = 0;
                            continue decode;
                    }
                }
                pass = 0;
            }
        }
    }
}
