/*
 * Process-wide wrapper around one SharedPreferences file, named by a string-table prefix plus the
 * app package name and opened in multi-process mode. Every read and write runs inside runLocked,
 * which brackets it with a StoreLock: DefaultStoreLock at first, then a ContextStoreLock once
 * setup is called. Reads return their result through an AtomicReference preset to the default, so
 * a failure that runLocked swallows yields the default. Writes are PreferencesAction objects
 * passed to apply. getInstance returns null until init runs; CoreFactory calls init while building
 * the SDK context.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class PreferenceStore {
    private static final String[] strings;
    // Decode the XOR-obfuscated string table.
    static {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            if (chars.length > 0) do {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 20;
                        break;
                    case 1:
                        key = 101;
                        break;
                    case 2:
                        key = 71;
                        break;
                    case 3:
                        key = 90;
                        break;
                    default:
                        key = 82;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    private SdkContext core = null;
    private static PreferenceStore instance = null;

    /**
     * Only the first call creates the instance; later calls keep the existing one and ignore their
     * argument.
     */
    public static void init(SdkContext core){
        if(instance == null) {
            instance = new PreferenceStore(core);
        }
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    private PreferenceStore(SdkContext core) {
        this.core = core;
        // Locking uses DefaultStoreLock until setup installs a context-based lock.
        store = new DefaultStoreLock();
    }

    private StoreLock store;

    @SuppressWarnings("deprecation")
    private SharedPreferences getPreferences(Context context) {
        // Opening a preferences file may read disk, so StrictMode disk reads are allowed for this
        // call only. The previous policy is restored in finally, even if opening throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            // MODE_MULTI_PROCESS is deprecated, hence the suppression; it asks Android to reload
            // the file when another process changes it.
            return context.getSharedPreferences(strings[1] + context.getPackageName(), Context.MODE_MULTI_PROCESS);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    private static final String TAG = PreferenceStore.class.getSimpleName();

    /**
     * Synchronized on the instance and also run under the store lock. Only the application context
     * of the caller's context is used.
     */
    public synchronized boolean getBoolean(Context context, final String key, final boolean defaultValue) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<Boolean> holder = new AtomicReference<Boolean>(defaultValue);
        runLocked(new Counter() {
            @Override
            public void run() {
                holder.set(getPreferences(applicationContext).getBoolean(key, defaultValue));
            }
        });
        return holder.get();
    }

    /**
     * Writes go through apply, where the PutBooleanAction sets the value on the preferences under
     * the lock.
     */
    public synchronized void setBoolean(Context context, final String key, final boolean value) {
        apply(context.getApplicationContext(), new PutBooleanAction(this, key, value));
    }

    /**
     * Same pattern as getBoolean: defaultValue comes back when the key is missing or the locked
     * read fails.
     */
    public synchronized long getLong(Context context, final String key, final long defaultValue) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<Long> holder = new AtomicReference<Long>(defaultValue);
        runLocked(new Counter() {
            @Override
            public void run() {
                holder.set(getPreferences(applicationContext).getLong(key, defaultValue));
            }
        });
        return holder.get();
    }

    public synchronized void setLong(Context context, final String key, final long value) {
        apply(context.getApplicationContext(), new PutLongAction(this, key, value));
    }

    public synchronized String getString(Context context, final String key, final String defaultValue) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<String> holder = new AtomicReference<String>(defaultValue);
        runLocked(new Counter() {
            @Override
            public void run() {
                holder.set(getPreferences(applicationContext).getString(key, defaultValue));
            }
        });
        return holder.get();
    }

    public synchronized void setString(Context context, final String key, final String value) {
        apply(context.getApplicationContext(), new PutStringAction(this, key, value));
    }

    /**
     * Dates are stored as strings. A missing string, or one for which DateUtil.parseISO8601Date
     * returns null, yields defaultValue.
     */
    public synchronized Date getDate(Context context, final String key, final Date defaultValue) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<Date> holder = new AtomicReference<Date>(defaultValue);
        runLocked(new Counter() {
            @Override
            public void run() {
                String dateString = getPreferences(applicationContext).getString(key, null);
                Date date;
                if (dateString == null || (date = DateUtil.parseISO8601Date(dateString)) == null) {
                    date = defaultValue;
                }
                holder.set(date);
            }
        });
        return holder.get();
    }

    public synchronized void setDate(final Context context, String key, final Date value) {
        apply(context.getApplicationContext(), new PutDateAction(this, key, value));
    }

    /**
     * Runs the action on the preferences under the store lock. An IOException or
     * ClassCastException is logged by runLocked rather than thrown, so callers are not told
     * whether the write took effect.
     */
    public synchronized void apply(final Context context, final PreferencesAction action) {
        final Context applicationContext = context.getApplicationContext();
        runLocked(new Counter() {
            @Override
            public void run() {
                action.apply(getPreferences(applicationContext));
            }
        });
    }

    /**
     * Clearing takes the same locked path as the writes, through a ClearAction.
     */
    public synchronized void clearAll(final Context context) {
        apply(context.getApplicationContext(), new ClearAction(this));
    }

    /**
     * Every access after this call locks through a ContextStoreLock built from the context and a
     * string-table name.
     */
    public void setup(Context context) {
        store = new ContextStoreLock(context, strings[2]);
    }

    /**
     * The inner finally releases the lock even if the body throws, but unlock is not attempted
     * when lock itself throws. An IOException from locking or unlocking, or a ClassCastException
     * from the body, is logged and swallowed; any other exception propagates.
     */
    private void runLocked(Counter counter) {
        try {
            store.lock();
            try {
                counter.run();
            } finally {
                store.unlock();
            }
        } catch (IOException | ClassCastException x) {
            // blank keys: every value shares one key, so a read may meet a value of another type
            Logger.logErrorThrowable(TAG, strings[0], x);
        }
    }
}
