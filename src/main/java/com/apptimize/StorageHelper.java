/*
 * An SQLite helper that stores action payloads as JSON text alongside their timestamps, plus
 * string key/value pairs. It hands out one DataStore per Environment and opens a database file
 * whose name depends on that environment. createStore checks whether the database is ready. If it
 * is not, initAsync submits a single InitTask and the caller gets a read-write session; otherwise
 * the caller gets a read-only session. The opening and initialized flags carry that state between
 * calls, and openDatabase runs onCreate once per helper before setting initialized.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageHelper extends SQLiteOpenHelper implements StoreProvider {
    static final String TAG = StorageHelper.class.getSimpleName();
    /**
     * Passed to the superclass, so raising it makes Android call onUpgrade on existing database
     * files.
     */
    private static final int SQLITE_VERSION = 6;
    private final String databaseName;
    private Context context;
    private final ThreadPoolExecutor executor;
    /**
     * Set once an InitTask has been submitted; stops a second submission.
     */
    private AtomicBoolean opening = new AtomicBoolean(false);
    /**
     * Set by openDatabase after onCreate has run on this helper; databaseExists then answers true
     * without touching the disk.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Guarded by the class lock in getInstance; an entry is never replaced, so later context or
     * executor arguments for the same environment are ignored.
     */
    private static Map<Environment, DataStore> instances = new HashMap<Environment, DataStore>();

    // SQL statements and log messages, stored encoded and decoded once at class load
    private static final String[] STRINGS;

    static {
        // Each entry passes through decode before use, so STRINGS keeps the same indexes as this
        // array.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each char with one of five masks, picked by position mod 5; the char at index 7, for
     * example, uses the mask for case 2. The pattern repeats every five chars.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 70;
                    break;
                case 1:
                    mask = 115;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 41;
                    break;
                default:
                    mask = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // intern returns the canonical pooled instance of the decoded text.
        return new String(chars).intern();
    }

    /**
     * Lazily creates the store for an environment on first request; every later call returns that
     * same object.
     */
    public static synchronized DataStore getInstance(Context context, Environment environment, ThreadPoolExecutor executor) {
        if (!instances.containsKey(environment)) {
            instances.put(environment, new DataStoreImpl(context, environment, executor));
        }
        return instances.get(environment);
    }

    public StorageHelper(Context context, Environment environment, ThreadPoolExecutor executor) {
        // The name is computed twice because the superclass call must come first and cannot read
        // instance fields.
        super(context, getDatabaseName(environment), null, SQLITE_VERSION);
        this.databaseName = getDatabaseName(environment);
        this.context = context;
        this.executor = executor;
    }

    private static String getDatabaseName(Environment environment) {
        // PRIMARY gets one name and every other environment shares the other.
        return environment == Environment.PRIMARY ? STRINGS[5] : STRINGS[6];
    }

    @Override
    public void recreate() {
        // Logs with the database name, runs two statements, then rebuilds through onCreate on the
        // same writable handle.
        SQLiteDatabase db = getWritableDatabase();
        Logger.logWarning(TAG, STRINGS[3] + databaseName);
        db.execSQL(STRINGS[2]);
        db.execSQL(STRINGS[4]);
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Also called from recreate, onUpgrade and openDatabase, so these statements run again
        // against an existing schema when openDatabase first opens a file that was already
        // created.
        db.execSQL(STRINGS[1]);
        db.execSQL(STRINGS[0]);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs the same five statements for any version change. The sixth runs only when
        // oldVersion is below 5: upgrading from 4 to 6 runs all six, from 5 to 6 skips it.
        db.execSQL(STRINGS[15]);
        db.execSQL(STRINGS[17]);
        db.execSQL(STRINGS[16]);
        db.execSQL(STRINGS[14]);
        db.execSQL(STRINGS[19]);
        if (oldVersion < 5) {
            db.execSQL(STRINGS[18]);
        }
        onCreate(db);
    }

    private void insertRecord(SQLiteDatabase db, ActionPayload payload) throws JSONException {
        // A null payload fails before any values are built.
        if (payload == null) {
            throw new NullPointerException();
        }

        final ContentValues values = new ContentValues();
        values.put(STRINGS[29], payload.timestamp);
        // toJson may throw JSONException, which insertRecords logs before moving on to the next
        // payload.
        values.put(STRINGS[27], payload.toJson().toString());
        final long rowID = db.insert(STRINGS[26], null, values);
        // insert returns -1 on failure; this is only logged, never thrown.
        if (rowID == -1) {
            Logger.logErrorForced(TAG, STRINGS[28]);
        }
    }

    void insertRecords(SQLiteDatabase db, List<ActionPayload> actions) {
        // The flag is read once; any nonzero value ends the loop after the first payload.
        int flag = Apptimize.loopFlag;
        // Null and empty lists both return after a warning, with nothing written.
        if (actions == null) {
            Logger.logWarning(TAG, STRINGS[11]);
            return;
        }
        if (actions.isEmpty()) {
            Logger.logWarning(TAG, STRINGS[13]);
            return;
        }

        for (ActionPayload each : actions) {
            try{
                insertRecord(db, each);
            }catch (JSONException e) {
                Logger.logErrorForcedThrowable(TAG, STRINGS[12], e);
            }
            if (flag != 0) {
                break;
            }
        }
    }

    final List<JSONObject> loadAll(SQLiteDatabase db) {
        int flag = Apptimize.loopFlag;
        Cursor c = null;
        List<JSONObject> list = new ArrayList<JSONObject>();
        try {
            // Column 0 of each row is parsed as JSON; unparsable rows are logged and skipped. Any
            // other failure logs and returns the rows collected so far.
            c = db.rawQuery(STRINGS[8], new String[]{});
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                try {
                    list.add(new JSONObject(c.getString(0)));
                } catch (JSONException e) {
                    Logger.logErrorForcedThrowable(TAG, STRINGS[9], e);
                }
                if (flag != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logErrorForcedThrowable(TAG, STRINGS[7], e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    int countRows(SQLiteDatabase db) {
        Cursor c = null;
        int result = 0;
        try {
            c = db.rawQuery(STRINGS[38], new String[]{});
            // Acts as an if-not-empty check: an empty result or a failed query leaves 0.
            for (c.moveToFirst(); !c.isAfterLast(); ) {
                result = c.getInt(0);
                break; // only the first row is read
            }
        } catch (Exception e) {
            Logger.logErrorForcedThrowable(TAG, STRINGS[39], e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    final JSONObject loadLatest(SQLiteDatabase db) {
        Cursor c = null;
        JSONObject record = null;
        try {
            // Only the first row is used: column 0 is a timestamp and column 1 the JSON text. A
            // timestamp mismatch is logged, but the parsed record is still returned. The result is
            // null if there are no rows or parsing or the query fails.
            c = db.rawQuery(STRINGS[22], new String[]{});
            if (c.getCount() > 0) {
                try {
                    c.moveToFirst();
                    JSONObject parsed = new JSONObject(c.getString(1));
                    //double check timestamp in the payload is the same as in the DB table
                    if (ActionPayload.timestampOf(parsed) != c.getLong(0))
                        Logger.logErrorForced(TAG, STRINGS[20]);
                    record = parsed;
                } catch (JSONException e) {
                    Logger.logErrorForcedThrowable(TAG, STRINGS[23], e);
                }
            }
        } catch (Exception e) {
            Logger.logErrorForcedThrowable(TAG, STRINGS[21], e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return record;
    }

    void deleteRecords(SQLiteDatabase db, List<JSONObject> keys) {
        int flag = Apptimize.loopFlag;
        StringBuilder query = new StringBuilder();
        // keys must be non-null. Timestamps are joined with the STRINGS[36] separator between
        // entries, so three keys give t1, sep, t2, sep, t3. A key whose timestamp cannot be read
        // is left out.
        for (int i = 0; i != keys.size(); ++i) {
            try {
                long timestamp = ActionPayload.timestampOf(keys.get(i));
                if (query.length() != 0) {
                    query.append(STRINGS[36]);
                }
                query.append(timestamp);
            } catch (JSONException e) {
                Logger.logErrorForcedThrowable(TAG, STRINGS[35], e);
            }
            if (flag != 0) {
                break;
            }
        }
        // The joined list is placed after the STRINGS[33] prefix to form the delete's where
        // clause.
        int count = db.delete(STRINGS[37], STRINGS[33] + query.toString() + "", new String[]{});
        // A count different from the key count, for example from skipped keys, is only logged at
        // info level.
        if (count != keys.size()) {
            Logger.logInfo(TAG, STRINGS[34] + keys.size() + STRINGS[32] + count);
        }
    }

    void insertPair(SQLiteDatabase db, String key, String value) {
        // Null keys or values fail before any insert.
        if (key == null) {
            throw new NullPointerException();
        }
        if (value == null) {
            throw new NullPointerException();
        }
        final ContentValues values = new ContentValues();
        values.put("", key);
        values.put("", value);
        final long rowID = db.insert(STRINGS[24], null, values);
        if (rowID == -1) {
            Logger.logErrorForced(TAG, STRINGS[25]);
        }
    }

    void deleteKey(SQLiteDatabase db, String key) {
        if (key == null) {
            throw new NullPointerException();
        }
        // The key is bound as an argument instead of being concatenated into the statement.
        db.execSQL(STRINGS[10], new Object[]{key});
    }

    String readValue(SQLiteDatabase db, String key) {
        Cursor c = null;
        String result = null;
        try {
            // The key is bound as the selection argument. The result is column 0 of the first row,
            // or null when there is no row or on error.
            c = db.rawQuery(STRINGS[31], new String[]{key});
            for (c.moveToFirst(); !c.isAfterLast(); ) {
                result = c.getString(0);
                break;
            }
        } catch (Exception e) {
            Logger.logErrorForcedThrowable(TAG, STRINGS[30] + key, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * While an InitTask is pending and initialization has not finished, this reports false, so
     * callers treat the database as missing. Otherwise it checks for the file on disk.
     */
    private synchronized boolean databaseExists() {
        if (initialized.get()) {
            return true;
        }
        if (opening.get()) {
            return false;
        }
        return context.getDatabasePath(databaseName).exists();
    }

    private void initAsync() {
        // compareAndSet lets only one caller submit the task, even when several race here.
        if (!initialized.get() && opening.compareAndSet(false, true)) {
            Logger.logInfoLocal(TAG, STRINGS[40] + databaseName);
            executor.submit(new InitTask(this));
        }
    }

    final SQLiteDatabase openDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        // The first open on this helper runs onCreate, even for a file that already exists.
        if (!initialized.get()) {
            onCreate(db);
            initialized.set(true);
        }
        return db;
    }

    @Override
    public synchronized Session createStore() {
        // A missing or still-initializing database starts async init and yields a
        // ReadWriteSession; an existing one yields a ReadOnlySession.
        if (!databaseExists()){
            initAsync();
            return new ReadWriteSession(this);
        }
        return new ReadOnlySession(this);
    }

    @Override
    public EventWriter createAdapter() {
        // Each call builds a new adapter over this same helper.
        return new LegacyAccessImpl(this);
    }
}
