package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for the full Apptimize library configuration
 */
public class ConfigManager implements StateCheck {
    private static final String LOG_TAG = ConfigManager.class.getSimpleName();

    // encoded string table, decoded once when the class loads
    private static final String[] STRINGS = new String[43];

    static {
        for (int index = 0; index < STRINGS.length; index++) {
            STRINGS[index] = decode("");
        }
    }

    private final Context appContext;
    private final File cacheFile;
    private String processName = "";
    ConfigFile cachedConfig = null;
    ConfigFile serverConfig = null;
    private String cachedValue = null;
    private boolean enabled = false;
    private final boolean primaryProcess;
    private boolean whitelisted = false;
    private final boolean excluded; // blacklisted

    // XOR each character with a rotating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Reads configuration data from cache and server files, and updates enabled/disabled and cached values
     *
     * @param context application context
     * @param state Apptimize state
     * @param doMultiProcessChecks true if process list should be checked, false if known to be first (and possibly only) process
     * @param isProcessWithApptimizeService true if this process will be handling sending events to server
     */
    public ConfigManager(Context context, SdkContext state, boolean doMultiProcessChecks,
                         boolean isProcessWithApptimizeService) {
        appContext = context.getApplicationContext();
        primaryProcess = isProcessWithApptimizeService;

        if (!isProcessWithApptimizeService && !doMultiProcessChecks) {
            // default to usable disabled configuration
            cacheFile = null;
            cachedValue = null;
            enabled = true;
            whitelisted = false;
            excluded = false;
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // default to usable disabled configuration
            cacheFile = null;
            cachedValue = null;
            enabled = true;
            whitelisted = false;
            excluded = false;
            Apptimize.logMessage(STRINGS[25]);
            return;
        }

        if (doMultiProcessChecks) {
            // Cache the process name once at startup. Fallback to default empty string if failure
            try {
                int pid = android.os.Process.myPid();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(STRINGS[16]);
                for (ActivityManager.RunningAppProcessInfo process: activityManager.getRunningAppProcesses()) {
                    if (process.pid == pid) {
                        processName = process.processName;
                        break;
                    }
                }
            } catch (Exception e) {
                // keep the default empty process name
            }
        }

        cachedConfig = FileStore.open(context, state, getConfigName());
        if (cachedConfig != null) {
            Logger.logDebugLocal(LOG_TAG, STRINGS[23] + cachedConfig.getDate().getTime() + " " + cachedConfig.getDate() + STRINGS[15] + cachedConfig.getContent());
        }

        serverConfig = FileStore.create(context, state, getServerKey());
        if (serverConfig != null) {
            Logger.logDebugLocal(LOG_TAG, STRINGS[21] + serverConfig.getDate().getTime() + " " + serverConfig.getDate());
        }

        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), getCacheFileName());
            cachedValue = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        // add local cached value as a device with most current server data
        if (cachedValue != null) {
            saveCurrentDevice();
            cacheFile.delete();
        }

        // a cached config whose content starts with the marker also records this device
        if (cachedConfig != null && cachedConfig.getContent() != null &&
                cachedConfig.getContent().length() > 0) {
            String str[] = cachedConfig.getContent().split("");
            if (str.length > 0 && str[0].equals(STRINGS[24])) {
                cachedValue = STRINGS[19];
                saveCurrentDevice();
            }
        }

        if (cachedValue == null && cachedConfig != null && serverConfig != null && cachedConfig.getDate().getTime() < serverConfig.getDate().getTime() + 60000L) {
            // add local cached value as a device not on most current server data
            cachedValue = STRINGS[22];
            saveCurrentDevice();
        }

        Set<String> excludedIDs = loadStringSet(STRINGS[26]);
        excluded = excludedIDs.contains(DeviceIdentity.getDeviceId());
        Logger.logDebugLocal(LOG_TAG, STRINGS[18] + excluded + STRINGS[20] + excludedIDs);
        Set<String> whitelistedIDs = loadStringSet(STRINGS[17]);
        whitelisted = whitelistedIDs.contains(DeviceIdentity.getDeviceId());
        enabled = whitelisted;
    }

    // read from the cache file and return the stored value
    public String readCacheFile() {
        String cacheValue = null;
        Scanner scanner = null;

        if (!cacheFile.exists()) {
            return null;
        }

        try {
            scanner = new Scanner(cacheFile, STRINGS[41]);

            cacheValue = scanner.useDelimiter(STRINGS[42]).next();
        } catch (Exception ex) {
            Logger.logDebugLocal(LOG_TAG, STRINGS[40] + DeviceIdentity.describeException(ex));
        } finally {
            if (scanner != null)
                scanner.close();
        }
        return cacheValue;
    }


    // save the cached device ID to permanent storage
    private void saveCurrentDevice() {
        String currentDeviceID = DeviceIdentity.getDeviceId();
        Logger.logWarningForced(LOG_TAG, STRINGS[39] + cachedValue);

        Set<String> cachedTestingDevices = loadStringSet(STRINGS[37]);
        cachedTestingDevices.add(currentDeviceID);
        saveString(STRINGS[38], new JSONArray(cachedTestingDevices).toString());
    }

    /**
     * Update server device disabled/enabled whitelist arrays based on server response to query
     * @param response query parsed as JSON
     */
    public void applyServerData(JSONObject response) {
        Set<String> enabledDevices = parseIdSet(response, STRINGS[13]);
        boolean willEnable = enabledDevices.contains(DeviceIdentity.getDeviceId());
        try {
            Set<String> disabledDevices = parseIdSet(response, STRINGS[12]);
            saveString(STRINGS[14], new JSONArray(disabledDevices).toString());
        } finally {
            // always finish setting whitelist
            if (willEnable) {
                boolean enabling = false;
                synchronized (this) {
                    enabling = !enabled;
                    enabled = true;
                    whitelisted = true;
                }
                if (enabling) {
                    Apptimize.handleEnabled();
                }
            }
        }
    }

    // file name for the local cached device data
    private String getCacheFileName() {
        return processName.equals("")
                ? STRINGS[29] + DeviceIdentity.getDeviceId()
                : STRINGS[30] + processName + "" + DeviceIdentity.getDeviceId();
    }


    // name of the cached config snapshot
    private String getConfigName() {
        return processName.equals("")
                ? STRINGS[9]
                : STRINGS[10] + processName;
    }

    // storage file name as single entry
    private String getStorageKey() {
        return STRINGS[11];
    }
    // name of the server config snapshot
    private String getServerKey() {
        return processName.equals("")
                ? STRINGS[5]
                : STRINGS[6] + processName;
    }

    /**
     * Check if the Apptimize.Android library is enabled
     * @return true/false if the library should perform all Apptimize functionality
     */
    public synchronized boolean isEnabled() {
        return enabled;
    }

    // get the absolute path to the JSON configuration file
    public String getConfigFilePath(Context context) {
        return FileStore.getStorageFile(context, getConfigName()).getAbsolutePath();
    }

    // get the absolute path to the storage file
    public String getStoragePath(Context context) {
        File file = Config.useFilesDir ? new File(StorageUtil.getFilesDirectory(context), getStorageKey()) : FileStore.getStorageFile(context, getStorageKey());
        return file.getAbsolutePath();
    }

    /**
     * Manually enable the library
     * @param e true to run as normal, false to disable
     */
    public synchronized void setEnabled(boolean e) {
        enabled = e;
    }

    /**
     * Logs the message using the Logger class if Apptimize is enabled.
     */
    public boolean logMessage(ApptimizeOptions.LogLevel level, String tag, String message) {
        if (!isEnabled()) {
            return false;
        }

        // decide min log level among primary disk-writing process, whitelisted testing devices, and everyone else
        String minLevelString = whitelisted ? (STRINGS[34] + DeviceIdentity.getDeviceId() + STRINGS[36]) : (primaryProcess ? STRINGS[33] : STRINGS[32]);
        String cachedValueString = cachedValue != null ? (STRINGS[31] + cachedValue + "") : "";
        String finalMessage = minLevelString + cachedValueString + STRINGS[35] + message;

        switch (level) {
            case DEBUG:
                Logger.logDebugForcedLocal(tag, finalMessage);
                break;
            case INFO:
                Logger.logInfoForcedLocal(tag, finalMessage);
                break;
            case WARNING:
                Logger.logWarningForcedLocal(tag, finalMessage);
                break;
            case ERROR:
                Logger.logErrorForcedLocal(tag, finalMessage);
                break;
            case VERBOSE:
                Logger.logVerboseForcedLocal(tag, finalMessage);
                break;
            case DISABLED:break;
        }
        return true;
    }

    // save the lists to a new cache file
    public synchronized boolean writeCache(String deviceIds) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream fileOutputStream = null;
            boolean success = false;
            try {
                fileOutputStream = new FileOutputStream(cacheFile);
                byte contentInBytes[] = deviceIds.getBytes(STRINGS[7]);
                fileOutputStream.write(contentInBytes, 0, contentInBytes.length);
                fileOutputStream.flush();
                success = true;
            } catch (IOException e) {
                success = false;
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        success = false;
                    }
                }
            }
            return success;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public synchronized void deleteCache() {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    // true once server data for this device has been stored
    public synchronized boolean isReady() {
        return serverConfig != null;
    }

    // true when the device is neither excluded nor enabled
    public synchronized boolean isUsable() {
        return !excluded && !enabled;
    }

    private synchronized Set<String> loadStringSet(String key) {
        Set<String> results = new HashSet<String>();
        String stringResults = PreferenceStore.getInstance().getString(appContext, key, (String) null);
        if (stringResults != null) {
            try {
                JSONArray a = new JSONArray(stringResults);
                for (int i = 0; i < a.length(); i++) {
                    results.add(a.getString(i));
                }
            } catch (JSONException e) {
                Logger.logErrorThrowable(LOG_TAG, STRINGS[8], e);
            }
        }
        return results;
    }

    private synchronized void saveString(String key, String value) {
        PreferenceStore.getInstance().setString(appContext, key, value);
    }

    private static Set<String> parseIdSet(JSONObject object, String key) {
        Set<String> ids = new HashSet<String>();
        JSONArray idArray = object.optJSONArray(key);
        if (idArray != null) {
            for (int i = 0; i < idArray.length(); ++i) {
                try {
                    ids.add(idArray.getString(i));
                } catch (JSONException e) {
                    Logger.logErrorThrowable(LOG_TAG, STRINGS[4], e);
                }
            }
        }
        // Add this ID to the set if the flag is enabled.
        if (object.optBoolean(STRINGS[3])) {
            ids.add(DeviceIdentity.getDeviceId());
        }
        return ids;
    }

    public void sendPendingEvents(SdkContext state) {
        if (cachedConfig != null) {
            Map<String, Object> eventData = new HashMap<String, Object>();
            if (cachedConfig.getContent() != null && cachedConfig.getContent().length() > 0)
                eventData.put(STRINGS[28], cachedConfig.getContent());
            // sendConfig Snapshot
            state.getEventRecorder().recordEvent(EventType.CONFIG_SNAPSHOT, eventData);
            cachedConfig = null;
        }

        if (cachedValue != null && cachedValue.length() != 0) {
            Map<String, Object> eventData = new HashMap<String, Object>();
            eventData.put(STRINGS[27], cachedValue);
            state.getEventRecorder().recordEvent(EventType.DEVICE_STATUS, eventData);
        } else if (excluded) {
            state.getEventRecorder().recordSimpleEvent(EventType.DEVICE_STATUS);
        }
    }

    public static void processCachedFiles(Context context, SdkContext state) {
        File storageDir = FileStore.getStorageDir(context);
        File[] list = storageDir.listFiles();
        if (list != null && list.length > 0) {
            for (File file : list) {
                if (file.getName().startsWith(STRINGS[0]) ||
                        file.getName().startsWith(STRINGS[1]) ||
                        file.getName().startsWith(STRINGS[2]))
                FileStore.open(context, state, file.getName());
            }
        }
    }
}
