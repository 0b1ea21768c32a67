/*
 * Static helpers for an Android SDK: they read and persist values through PreferenceStore, detect
 * a first run or a version change, decide whether the app counts as debuggable from its flags and
 * signing certificates, inspect the CPU ABI and the process each component runs in, and hand work
 * to the main thread. All text constants come from the strings table that is decoded when the
 * class loads. Several answers are computed once and kept in static fields: the two version flags,
 * debuggable and cpuAbi. Every package query goes through getPackageInfo2, and each caller catches
 * both its NameNotFoundException and its RuntimeException and falls back to a default.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageUtil {
    // Must be initialized before every other static field that reads from it.
    static final String[] strings = decodeStrings();

    /**
     * Used as the log tag for every Logger call in this class.
     */
    public static final String className = StorageUtil.class.getSimpleName();
    /**
     * Null means not yet computed; checkVersion sets this and versionUpdated together.
     */
    private static Boolean firstRun = null;
    private static Boolean versionUpdated = null;
    private static Thread thread = null;
    private static Set<Integer> processIds = null;
    /**
     * checkDebugSignature returns true when a certificate's split subject name contains all three
     * of these decoded parts.
     */
    private static final Set<String> requiredSubjectParts = new HashSet<>(Arrays.asList(new String[]{strings[54], strings[53], strings[55]}));

    /**
     * Stays null when there is no main looper, and postToMainThread then falls back to the shared
     * executor.
     */
    private static Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;

    /**
     * Cached by isDebuggable under the class lock; null means not yet checked.
     */
    private static Boolean debuggable = null;

    /**
     * Filled on the first call to getCpuAbi and returned unchanged after that.
     */
    private static String cpuAbi = null;

    // Each encoded character is XORed with a repeating five-value key.
    private static String[] decodeStrings() {
        // Each entry's position is the index other code uses in strings[], so entries cannot be
        // reordered or removed without renumbering every use.
        String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                // The key depends only on the character's position within its own entry. Position
                // 7 uses 7 % 5 = 2, so that character is XORed with 70.
                chars[position] = (char) (chars[position] ^ xorKey(position));
            }
            // Interning makes equal decoded values share one instance.
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * The five values repeat, so positions 0, 5 and 10 all get 124.
     */
    private static int xorKey(int position) {
        switch (position % 5) {
            case 0:
                return 124;
            case 1:
                return 125;
            case 2:
                return 70;
            case 3:
                return 115;
            default:
                return 56;
        }
    }

    /**
     * The key strings[31] is read first. If it has no value, GuidStore receives the
     * AtomicReference so it can write a value back into it, and the method returns whatever the
     * reference holds once apply returns.
     */
    public static String loadStoredValue(Context context, SdkContext state) {
        Context applicationContext = context.getApplicationContext();
        final AtomicReference<String>
                guid = new AtomicReference<>(null);
        guid.set(PreferenceStore.getInstance().getString(applicationContext, strings[31], (String) null));
        if (guid.get() == null) {
            PreferenceStore.getInstance().apply(applicationContext, new GuidStore(guid));
        }
        return guid.get();
    }

    /**
     * The first call from either isFirstRun or isVersionUpdated runs checkVersion, which fills
     * both flags. Later calls reuse them for the life of the process.
     */
    public static boolean isFirstRun(Context context, SdkContext state) {
        if (firstRun == null) {
            checkVersion(context, state);
        }

        return firstRun;
    }

    /**
     * Shares the single checkVersion pass with isFirstRun.
     */
    public static boolean isVersionUpdated(Context context, SdkContext state) {
        if (versionUpdated == null) {
            checkVersion(context, state);
        }

        return versionUpdated;
    }

    private static void checkVersion(Context context, SdkContext state) {
        // Both flags are set to false before the lookup, so a failed package lookup leaves false
        // behind. Without this, the Boolean getters would unbox null and throw.
        firstRun = false;
        versionUpdated = false;
        PackageInfo packageInfo = null;

        try {
            packageInfo = getPackageInfo2(context, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logErrorThrowable(className, strings[6], e);
            return;
        } catch (RuntimeException e) {
            Logger.logErrorThrowable(className, strings[6], e);
            return;
        }

        // With versionName "1.4" and versionCode 14, the text is "1.4 14". A null versionName
        // gives "null 14".
        String packageVersion = packageInfo.versionName + " " + packageInfo.versionCode;

        String storedVersion = PreferenceStore.getInstance().getString(context, strings[4], null);

        firstRun = storedVersion == null;

        // On a first run both flags become true. A stored text that differs from the current one
        // sets only versionUpdated, and the current text is then written back.
        if(storedVersion == null || !packageVersion.equals(storedVersion)) {
            versionUpdated = true;
            PreferenceStore.getInstance().setString(context, strings[5], packageVersion);
        }
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String getStoredSetting(Context context) {
        return PreferenceStore.getInstance().getString(context,
                strings[51],
                null);
    }

    /**
     * StoredValueSaver does the actual writing when PreferenceStore applies it.
     */
    public static void saveValue(final Context context, final String value) {
        PreferenceStore.getInstance().apply(context, new StoredValueSaver(value));
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null from myLooper, so it is never treated as the main
        // thread.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean hasFocusedWindow(Context context) {
        Activity activity = findActivity(context);
        return activity != null && activity.hasWindowFocus();
    }

    /**
     * Tries three things in order: the context itself, then one level of ContextWrapper base (it
     * does not unwrap further), then a reflective lookup that runs only while hooking is active.
     * It returns null when none of them finds an activity.
     */
    public static Activity findActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity)context;
        }

        if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }

        if (MethodHooks.isHookingActive()) {
            // Looks up the records map through reflection and returns the activity of the first record whose flag is not set.
            try {
                Class<?> reflectedClass = Class.forName(strings[43]);
                Object instance = reflectedClass.getMethod(strings[45]).invoke(null);
                Field mapField = reflectedClass.getDeclaredField(strings[42]);
                mapField.setAccessible(true);
                Object recordMap = mapField.get(instance);
                if (recordMap == null) {
                    return null;
                }

                // Map iteration order decides which record wins when several have the flag
                // cleared. If every flag is set, the loop ends and the method returns null.
                for (Object record : ((Map) recordMap).values()) {
                    Class<?> recordClass = record.getClass();
                    Field flagField = recordClass.getDeclaredField(strings[40]);
                    flagField.setAccessible(true);
                    if (!flagField.getBoolean(record)) {
                        Field activityField = recordClass.getDeclaredField(strings[37]);
                        activityField.setAccessible(true);
                        return (Activity) activityField.get(record);
                    }
                }
            } catch (ClassNotFoundException e) {
                // Each kind of failure is logged locally with its own message, and the method then
                // returns null.
                Logger.logErrorLocalThrowable(className, strings[44], e);
            } catch (IllegalAccessException e) {
                Logger.logErrorLocalThrowable(className, strings[46], e);
            } catch (InvocationTargetException e) {
                Logger.logErrorLocalThrowable(className, strings[36], e);
            } catch (NoSuchFieldException e) {
                Logger.logErrorLocalThrowable(className, strings[38], e);
            } catch (NoSuchMethodException e) {
                Logger.logErrorLocalThrowable(className, strings[39], e);
            } catch (ClassCastException e) {
                Logger.logErrorLocalThrowable(className, strings[35], e);
            } catch (NullPointerException e) {
                Logger.logErrorLocalThrowable(className, strings[41], e);
            } catch (Exception e) {
                Logger.logErrorLocalThrowable(className, strings[34], e);
            } finally {
                // Runs after every outcome, including the early return of an activity from inside
                // the loop.
                MethodHooks.refreshHandler();
            }
        }

        return null;
    }

    /**
     * Synchronized so that concurrent first callers compute and store the cached answer only once.
     */
    public static synchronized boolean isDebuggable(Context context, SdkContext state) {
        if (debuggable == null) {
            debuggable = checkDebugSignature(context, state);
        }
        return debuggable;
    }

    private static boolean checkDebugSignature(Context context, SdkContext state) {
        // The debuggable flag alone is enough, so no certificate work is done for such builds.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        PackageInfo packageInfo;

        try {
            packageInfo = getPackageInfo2(context, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.logWarningForcedThrowable(className, strings[29], e);
            // If either the package lookup or the certificate factory fails, the app is treated as
            // not debuggable.
            return false;
        }

        CertificateFactory certificateFactory;

        try {
            certificateFactory = CertificateFactory.getInstance(strings[27]);
        } catch (CertificateException e) {
            Logger.logWarningForcedThrowable(className, strings[30], e);
            return false;
        }

        for (Signature signature : packageInfo.signatures) {
            try {
                // Each signature's bytes are parsed as a certificate by the factory named in
                // strings[27].
                X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                if (new HashSet<>(Arrays.asList(certificate.getSubjectX500Principal().getName().split(""))).containsAll(requiredSubjectParts)) {
                    return true;
                }

                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && state != null) {
                    state.getReporter().dispatch(EventType.SIGNING_CERTIFICATE,
                            new CertificateEvent(certificate));
                }
            } catch (CertificateException e) {
                // A certificate that fails to parse is logged and skipped, and the remaining
                // signatures are still checked.
                Logger.logWarningThrowable(className, strings[28], e);
            }
        }

        return false;
    }

    public static String getDeviceName(ApptimizeOptions serverSDKOptions, String deviceId) {
        // A device name set in the options always wins.
        if (serverSDKOptions.getDeviceName() != null) {
            return serverSDKOptions.getDeviceName();
        } else {
            // deviceId must have at least six characters or substring throws. For example, "Pixel
            // 7" and "a1b2c3d4" give "Pixel 7 a1b2c3".
            return Build.MODEL + " " + deviceId.substring(0, 6);
        }
    }

    /**
     * Two entries hold fixed decoded values, and the others hold the OS release, the caller's flag
     * and the app version name. Any failing put ends the method with JSONException.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean flag) throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(strings[21], strings[23]);
        deviceInfo.put(strings[24], strings[20]);
        deviceInfo.put(strings[22], Build.VERSION.RELEASE);
        deviceInfo.put(strings[26], flag);
        deviceInfo.put(strings[25], getVersionName(context));
        return deviceInfo;
    }


    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }
        // Before Lollipop the single CPU_ABI field is used. From Lollipop on, the first entry of
        // SUPPORTED_ABIS is used, because that list is ordered by preference.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cpuAbi = Build.CPU_ABI;
        } else {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        }
        return cpuAbi;
    }

    public static boolean isMatchingAbiFamily() {
        String cpuAbi = getCpuAbi();
        // All three tests must pass: the ABI has the prefix, it is not one specific value, and it
        // is outside the excluded family.
        return cpuAbi.startsWith(strings[17]) && !cpuAbi.equals(strings[16]) && !isExcludedAbiFamily();
    }

    public static boolean isExcludedAbiFamily() {
        String cpuAbi = getCpuAbi();
        // Excluded when the ABI equals one value or starts with a given prefix.
        return cpuAbi.equals(strings[48]) || cpuAbi.startsWith(strings[47]);
    }

    public static boolean hasMatchingAbiSuffix() {
        return getCpuAbi().endsWith(strings[33]);
    }

    public static boolean isMatchingAbi() {
        return getCpuAbi().equals(strings[13]);
    }

    /**
     * On the main thread the clip task runs directly, because posting it to the main looper and
     * then waiting there would never return. Any other thread posts a FutureTask and blocks on get
     * until the main thread has run it.
     */
    public static void runOnUiThreadAndWait(final Context context, final ClipData text, final String label) {
        final Runnable runnable = new ClipDataTask(context, text, label);

        if (isMainThread()) {
            runnable.run();
        } else {
            FutureTask<Void> waitingTask = new FutureTask<Void>(runnable, null);
            new Handler(Looper.getMainLooper()).post(waitingTask);
            try {
                waitingTask.get();
            } catch (InterruptedException | ExecutionException e) {
                Logger.logInfoForced(className, strings[3] + label + strings[2]);
                // Clears the thread's interrupt flag after logging the label.
                Thread.interrupted();
            }
        }
    }

    /**
     * Compares the process the manifest declares for the application with the running process. An
     * unknown current name ("") or a failed lookup gives false.
     */
    public static boolean isMainProcess(Context context) {
        try {
            return getPackageInfo2(context, 0).applicationInfo.processName.equals(
                    getCurrentProcessName(context));
        }
        catch(PackageManager.NameNotFoundException | RuntimeException ex) {
            Logger.logErrorForced(className, strings[32]);
            return false;
        }
    }

    /**
     * Returns true as soon as any activity declares a process other than the application's. A
     * failed lookup also returns true, so an unknown layout is treated as multi-process.
     */
    public static boolean hasOtherProcessActivities(Context context) {
        try {
            PackageInfo packageInfo = getPackageInfo2(context, PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities != null) {
                for (ActivityInfo activity : packageInfo.activities) {
                    if (!activity.processName.equals(packageInfo.applicationInfo.processName)) {
                        return true;
                    }
                }
            }

            return false;
        }
        catch(PackageManager.NameNotFoundException | RuntimeException ex) {
            Logger.logErrorForced(className, strings[0]);
            return true;
        }
    }

    /**
     * Checks activities first, through a separate lookup, and then receivers, services and
     * providers in that order. The first component in another process returns true. As with
     * activities, a lookup failure answers true.
     */
    public static boolean hasOtherProcessComponents(Context context) {
        if (hasOtherProcessActivities(context)) return true;

        try {
            PackageInfo packageInfo = getPackageInfo2(context, PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);

            if(packageInfo.receivers != null)
            for(ActivityInfo receiver : packageInfo.receivers)
                if(!receiver.processName.equals(packageInfo.applicationInfo.processName))
                    return true;

            if(packageInfo.services != null)
            for(ServiceInfo service : packageInfo.services)
                if(!service.processName.equals(packageInfo.applicationInfo.processName))
                    return true;

            if(packageInfo.providers != null)
            for(ProviderInfo provider : packageInfo.providers)
                if(!provider.processName.equals(packageInfo.applicationInfo.processName))
                    return true;

            return false;
        }
        catch(PackageManager.NameNotFoundException | RuntimeException ex){
            Logger.logErrorForced(className, strings[52]);
            return true;
        }
    }

    /**
     * Finds this process by matching its pid among the running app processes. It returns "" when
     * the manager or the list is unavailable, or when no entry matches.
     */
    public static String getCurrentProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(strings[7]);
        List<ActivityManager.RunningAppProcessInfo> pids = activityManager == null ? null : activityManager.getRunningAppProcesses();
        if(pids == null)
        {
            Logger.logWarningForced(className, strings[9]);
            return "";
        }

        for(ActivityManager.RunningAppProcessInfo info : pids)
        {
            if(info.pid == android.os.Process.myPid())
            {
                return info.processName;
            }
        }

        Logger.logWarningForced(className, strings[8]);
        return "";
    }

    /**
     * Matches the service by exact name equality and returns its declared process. Not finding it
     * and failing the lookup both return "", each with its own log message.
     */
    public static String getServiceProcessName(Context context, String serviceClassName) {
        try {
            PackageInfo packageInfo = getPackageInfo2(context, PackageManager.GET_SERVICES);
            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo service : packageInfo.services) {
                    if (service.name != null && service.name.equals(serviceClassName)) {
                        return service.processName;
                    }
                }
            }

            Logger.logWarningForced(className, strings[12] + serviceClassName + strings[11]);
            return "";
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.logErrorForced(className, strings[10]);
            return "";
        }
    }

    /**
     * On failure, returns the fallback constant strings[50] in place of a version name.
     */
    public static String getVersionName(Context context) {
        try {
            return getPackageInfo2(context, 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Logger.logErrorThrowable(className, strings[49], e);
            return strings[50];
        }
    }

    public static String getDeviceDisplayName() {
        String manufacturer = Build.MANUFACTURER;
        // Only a lowercase first letter is changed, so "google" with model "Pixel 7" gives "Google
        // Pixel 7". An empty manufacturer string would throw at charAt(0).
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        return manufacturer + " " + Build.MODEL;
    }

    public static boolean isEmptyList(final List list) {
        // A null list counts as empty.
        return list == null || list.isEmpty();
    }

    public static String getSdkVersion() {
        // The API level as decimal text, for example "33".
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        // A null activity gives false. The annotation is looked up on the activity's runtime
        // class.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    public static void postToMainThread(final UpdateRequest updateRequest) {
        final Runnable postFeatures = new UpdateRequestTask(updateRequest);
        if (mainHandler != null) {
            mainHandler.post(postFeatures);
        }
        else {
            // Without a main handler the task runs on the shared executor, so it is not on the UI
            // thread.
            ThreadPools.executor.submit(postFeatures);
        }
    }

    public static File getFilesDirectory(final Context context) {
        File filesDirectory = null;

        // StrictMode is relaxed only around mkdirs, and the old policy is restored in finally even
        // if the calls throw.
        final StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // If getExternalFilesDir returns null, java.io.File treats the parent as absent and
            // the result is just the child name.
            filesDirectory = new File(context.getExternalFilesDir(null), strings[1]);
            filesDirectory.mkdirs();
        } finally {
            StrictMode.setThreadPolicy(oldThreadPolicy);
        }
        return filesDirectory;
    }

    /**
     * Tags the current thread's traffic with its id, moved out of the range -256..-1 in steps of 100.
     */
    public static void tagThreadForStats() {
        // Worked example: an id of -256 goes to -156, then -56, then 44, which is used as the tag.
        // An id of -200 becomes 0.
        int threadId = (int) Thread.currentThread().getId();
        while (threadId >= -256 && threadId <= -1) {
            threadId += 100;
        }
        TrafficStats.setThreadStatsTag(threadId);

    }

    public static String joinWithSeparator(final Collection<String> collection, final String separator) {
        final StringBuilder builder = new StringBuilder();
        // The separator goes only between elements, so ["a","b"] with "," gives "a,b", and an
        // empty collection gives "".
        for (final Iterator<String> it = collection.iterator(); it.hasNext(); ) {
            builder.append(it.next());
            if (it.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static Date toDate(final Long millis) {
        // The millis are passed to TimestampDate unchanged, with null as its second argument.
        return new TimestampDate(millis, null);
    }

    public static PackageInfo getPackageInfo2(Context context, int flags) throws PackageManager.NameNotFoundException {
        // Fails on purpose once the countdown reaches zero.
        if (FeatureFlags.packageInfoFailureCountdown > 0 && --FeatureFlags.packageInfoFailureCountdown == 0) {
            Logger.logDebugLocal(className, strings[19]);
            throw new RuntimeException(strings[18]);
        }

        // Always queries the calling app's own package, with the caller's flags.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }

    public static Set<Integer> getRunningProcessIds(Context context) {
        if (processIds != null) {
            return processIds;
        }

        Set<Integer> processIds = new HashSet<>();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(strings[15]);
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager == null ? null : activityManager.getRunningAppProcesses();

        // When the activity manager or its list is unavailable, the result is an empty set rather
        // than null.
        if (processInfos == null) {
            Logger.logWarning(className, strings[14]);
            return processIds;
        }

        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            processIds.add(info.pid);
        }

        return processIds;
    }
}
