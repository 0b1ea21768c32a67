/*
 * Switches method hooking on or off for the running device, installs a hook library chosen by CPU
 * ABI and Android version, and routes intercepted calls to registered overrides or listeners.
 * start is the main path: it clears the pending tag, preloads helper classes, calls installDex
 * (which gets a class from loadClassFromJar and asks it to load the selected payload), runs
 * initialize for the remote check, then handler start, verifyHooks and handler verify, and sets
 * ready only when every step passes. All state is static, and most methods that read or change it
 * synchronize on the class. Hooked code enters through invokeHooked, which counts the call and
 * tracks nesting depth, while dispatchHooked gives a method's override precedence over its
 * listeners.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * <strong>This class is not meant to be used by client code.</strong>
 * <p/>
 * This class is responsible for enabling/disabling hooks correctly on a per-device basis. It catches the conditions
 * where we know that hooking is not stable or not necessarily supported.
 */
public class MethodHooks {
    /** Encoded string table, decoded once when the class is loaded. */
    private static final String[] strings = new String[160];

    static {
        // Runs once at class load, so every slot is filled through decode before any other static
        // member can read the table; each entry comes back interned.
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
    }

    /** A method name the tracer leaves out; none when null. */
    static String configKey = null;
    /**
     * Label recorded by setCurrentLabel when start gives up; start clears it on entry, so
     * getPendingTag only reports the outcome of the latest start call.
     */
    private static String pendingTag = null;
    /**
     * Set only by markInitialized; getState and isPending read it and nothing resets it.
     */
    private static boolean initialized = false;
    /**
     * Becomes true only at the end of a fully successful start; canHook, isPending, isActive and
     * getState all depend on it.
     */
    private static boolean ready = false;
    /**
     * Holds what initialize got from invokeRemoteCheck; it stays false when the check throws or
     * initialize returns early.
     */
    private static boolean remoteResult = false;
    /**
     * Changed by suspend and resume and read only by canHook, so it blocks the guarded add and
     * remove methods but not dispatch of hooks already installed.
     */
    private static boolean suspended = false;
    /**
     * Local switch; canHook needs both this and allowed, while isEnabled accepts either one.
     */
    private static boolean enabled = true;
    private static boolean allowed = true;
    /**
     * invokeHooked reads this without taking the class lock, so volatile is what makes a change
     * from enableBypass or disableBypass visible to threads already dispatching.
     */
    private static volatile boolean bypassed = false;
    /**
     * invokeHooked wraps each dispatch in enter and exit, and isDispatching reports whether its
     * depth is above zero.
     */
    private static final CallTracker callTracker = new CallTracker();
    /**
     * Incremented on every invokeHooked call, bypassed ones included; verifyHooks compares it
     * before and after a probe call to tell whether that call was intercepted.
     */
    public static final AtomicInteger callCount = new AtomicInteger(0);

    /**
     * An entry is created when a method's first listener is added; on API 23 and below
     * removeListener keeps even an empty list here, and addListenerIfAbsent still counts it as
     * present. The copy-on-write list lets dispatchHooked iterate outside the lock while listeners
     * change.
     */
    private static Map<Method, CopyOnWriteArrayList<HookListener>> listenerMap = new HashMap<Method, CopyOnWriteArrayList<HookListener>>();
    /**
     * One override per method, so a later registerOverride replaces an earlier one; an override
     * keeps the native hook in place after the last listener goes, and dispatchHooked prefers it
     * to listeners.
     */
    private static Map<Method, MethodOverride> overrideMap = new HashMap<Method, MethodOverride>();
    /**
     * Filled in by installDex from loadClassFromJar; installDex, invokeRemoteCheck and
     * invokeDebugHook call static methods on it by reflection, so they depend on that load having
     * happened.
     */
    private static Class<?> loadedClass = null;
    /**
     * Assigned in installDex before any payload is loaded; while it is null, addListener and
     * registerOverride record entries without asking for a native hook.
     */
    private static HookHandler hookHandler;
    /**
     * Set by start as soon as it reaches handler start, whatever the outcome of the verification
     * steps after it; isHookingActive requires it.
     */
    private static boolean setupDone = false;
    /**
     * Set before initialize does any work, so its body runs at most once per process even when it
     * returns early.
     */
    private static boolean setupStarted = false;

    /**
     * Picked once at class load, depending on whether the SDK level is N or later.
     */
    public static String variantLabel = isAndroidNougatOrLater() ? decode("") : decode("");

    /**
     * hook library state
     */
    private static boolean loaded = false;
    /**
     * True only after the library's load method returned without throwing, whereas loaded records
     * that an attempt was made.
     */
    private static boolean installed = false;

    /* Instrumentation */
    static boolean stackRequested = false;
    /**
     * Together with stackRequested these flags decide the result of verifyHooks; this class only
     * ever clears stackRequested, in checkGcHook and verifyHooks, and never writes the other two.
     */
    static boolean verifying = false;
    static boolean found = false;

    /**
     * XORs every character with a repeating five-value key.
     */
    private static String decode(String encoded) {
        // The key for each character depends on its index mod 5, so the pattern repeats every five
        // characters (indices 0 and 5 share a key); XOR is its own inverse, so applying decode
        // twice gives back the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal results share a single String instance.
        return new String(chars).intern();
    }

    public synchronized static void suspend() {
        // Only canHook reads this flag, so new listener changes through the guarded methods stop,
        // while existing hooks keep dispatching.
        suspended = true;
    }

    synchronized static public void resume() {
        suspended = false;
    }

    public static void setEnabled(boolean setEnabled) {
        // Only disabling is logged, and it goes through the forced log path on every call, even
        // when hooking was already off.
        enabled = setEnabled;
        if (!enabled) {
            Logger.logInfoForced(strings[45], strings[44]);
        }
    }

    /**
     * Marks whether hooking has been allowed by the server for this app.
     */
    public static void setAllowed(boolean setAllowed) {
        // As with setEnabled, only the disabling case is logged, through the forced log path.
        allowed = setAllowed;
        if (!allowed) {
            Logger.logInfoForced(strings[7], strings[6]);
        }
    }

    public static void markInitialized() {
        initialized = true;
    }

    /**
     * returns a string describing the current internal state of the MethodHooks (for diagnostic purposes only)
     */
    synchronized static public String getState() {
        // The order of the checks matters: uninitialized first, then both switches off, then not
        // ready, then both on, enabled only, and finally allowed only. For example, initialized
        // and ready with enabled false and allowed true falls through to the last return.
        if (!initialized) {
            return strings[15];
        }
        if (!enabled && !allowed) {
            return strings[17];
        }
        if (!ready) {
            return strings[13];
        }
        if (enabled && allowed) {
            return strings[16];
        }
        if (enabled) {
            return strings[18];
        }
        return strings[14];
    }

    synchronized static public boolean canHook() {
        // All four conditions must hold; for example, ready but suspended gives false.
        return ready && !suspended && enabled && allowed;
    }

    synchronized static public boolean isPending() {
        // Also true when start ran and failed, because a failure never sets ready.
        return initialized && !ready;
    }

    synchronized static public boolean isActive() {
        // Ignores allowed and suspended, so it can be true while canHook is false.
        return ready && enabled;
    }

    synchronized static public boolean isEnabled() {
        // True when either switch is on, unlike canHook, which needs both.
        return enabled || allowed;
    }

    /**
     * check if hooking is proxied by a remotely cached version (true if so)
     */
    public static boolean isProxied() {
        return remoteResult;
    }

    /**
     * optionally temporarily disable hooks on views
     */
    public static void enableBypass() {
        bypassed = true;
    }

    public static void disableBypass() {
        bypassed = false;
    }

    public static boolean isDispatching() {
        // invokeHooked raises the depth with enter and lowers it with exit in a finally block, so
        // the count stays balanced even when dispatch throws.
        return callTracker.depth() > 0;
    }

    private static boolean isLegacy() {
        return false;
    }

    /**
     * installDex writes the hook jar file to the file system and asks the loaded hook class to load it, trying each
     * candidate library in turn until one loads.
     */
    private static boolean installDex(Context context, SdkContext sdkContext, boolean isPrimaryInit) {
        // While HookListener.counter is nonzero, no install is attempted and the earlier attempt
        // flag is returned.
        int counter = HookListener.counter;
        if (counter != 0) {
            return MethodHooks.loaded;
        }
        // start calls this with isPrimaryInit false before initialize calls it with true, so once
        // start's attempt has run, initialize's call just gets the stored outcome.
        if (MethodHooks.loaded) {
            // hooking is already initialized
            return MethodHooks.installed;
        }
        // Above Android 11 no install is attempted, and loaded is left false.
        if (isAboveAndroid11()) {
            return false;
        }
        // Only the non-primary call, the one from start, checks the rollout pause and the fallback
        // rules; each of these returns before loaded is set, so a later call can try again.
        if (!isPrimaryInit) {
            if (RolloutManager.isPaused()) {
                checkAndReport(sdkContext, true, strings[84]);
                return false;
            }
            if (isAndroidLollipopOrLater() && shouldUseFallback(sdkContext)) {
                return false;
            }
        }

        // Set before the attempt, so a failure from here on is final: later calls return
        // installed, which stays false.
        MethodHooks.loaded = true;

        if (isLegacy()) {
            sdkContext.getReporter().reportError(strings[86], strings[95], Build.BRAND + strings[70] + Build.MODEL);
            return false;
        }

        List<String> hookList = new ArrayList<String>();
        List<String> hookNameList = new ArrayList<String>();

        // allowThreadDiskWrites returns the previous policy, and the outer finally restores it on
        // every exit path, early returns included.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites(); // we know we're doing IO
        try {
            // Below Lollipop no candidate is added, so hookList stays empty and the empty-list
            // error below is reported.
            if (isAndroidLollipopOrLater()) {
                // loadClassFromJar returns null on any failure; that case returns without a
                // report, and the attempt still counts as made.
                MethodHooks.loadedClass = loadClassFromJar(context, strings[61], strings[52]);
                if (MethodHooks.loadedClass == null) {
                    return false;
                }
                // The handler becomes hookHandler before any payload loads, so hookHandler is
                // non-null even when loading fails later on.
                ValueConverter handler = new ValueConverter(MethodHooks.loadedClass, sdkContext);
                hookHandler = handler;

                // In this branch the getArm payload is always queued, with the getX86 payload
                // queued before it when the excluded-family check holds, so that one is tried
                // first.
                if (StorageUtil.isMatchingAbiFamily() || StorageUtil.isExcludedAbiFamily()) {
                    if (StorageUtil.isExcludedAbiFamily()) {
                        String encodedHook;
                        // Version picks the payload: SDK 23, 24–25, 26–27, 28 and 29 each have
                        // their own class, and DefaultHooks covers the rest reached here, such as
                        // SDK 21, 22 and 30.
                        if (isApi23()) {
                            encodedHook = Api23Hooks.getX86();
                        } else if (isAndroidNougat()) {
                            encodedHook = NougatHooks.getX86();
                        } else if (isAndroidOreoRange()) {
                            encodedHook = OreoHooks.getX86();
                        } else if (isAndroidPie()) {
                            encodedHook = PieHooks.getX86();
                        } else if (isAndroid10()) {
                            encodedHook = Android10Hooks.getX86();
                        } else {
                            encodedHook = DefaultHooks.getX86();
                        }
                        // An empty payload is skipped together with its name, so hookList and
                        // hookNameList stay aligned index by index, which the success log relies
                        // on.
                        if (encodedHook.length() > 0) {
                            hookList.add(encodedHook);
                            String hookName;
                            // The handler's layout check comes before the version checks, and only
                            // for this first candidate's name.
                            if (handler.usesLegacyLayout()) {
                                hookName = strings[67];
                            } else if (isApi23()) {
                                hookName = strings[94];
                            } else if (isAndroidNougat()) {
                                hookName = strings[93];
                            } else if (isAndroidOreoRange()) {
                                hookName = strings[66];
                            } else if (isAndroidPie()) {
                                hookName = strings[90];
                            } else if (isAndroid10()) {
                                hookName = strings[92];
                            } else {
                                hookName = strings[60];
                            }
                            hookNameList.add(hookName);
                        }
                    }

                    String encodedHook;
                    if (isApi23()) {
                        encodedHook = Api23Hooks.getArm();
                    } else if (isAndroidNougat()) {
                        encodedHook = NougatHooks.getArm();
                    } else if (isAndroidOreoRange()) {
                        encodedHook = OreoHooks.getArm();
                    } else if (isAndroidPie()) {
                        encodedHook = PieHooks.getArm();
                    } else if (isAndroid10()) {
                        encodedHook = Android10Hooks.getArm();
                    } else {
                        encodedHook = DefaultHooks.getArm();
                    }
                    if (encodedHook.length() > 0) {
                        hookList.add(encodedHook);
                        String hookName;
                        if (isApi23()) {
                            hookName = strings[88];
                        } else if (isAndroidNougat()) {
                            hookName = strings[65];
                        } else if (isAndroidOreoRange()) {
                            hookName = strings[82];
                        } else if (isAndroidPie()) {
                            hookName = strings[50];
                        } else if (isAndroid10()) {
                            hookName = strings[64];
                        } else {
                            hookName = strings[53];
                        }
                        hookNameList.add(hookName);
                    }
                } else if ((StorageUtil.hasMatchingAbiSuffix() || StorageUtil.isMatchingAbi()) && !isAndroid11()) {
                    if (StorageUtil.isMatchingAbi()) {
                        String encodedHook;
                        if (isApi23()) {
                            encodedHook = Api23Hooks.getX86_64();
                        } else if (isAndroidNougat()) {
                            encodedHook = NougatHooks.getX86_64();
                        } else if (isAndroidOreoRange()) {
                            encodedHook = OreoHooks.getX86_64();
                        } else if (isAndroidPie()) {
                            encodedHook = PieHooks.getX86_64();
                        } else if (isAndroid10()) {
                            encodedHook = Android10Hooks.getX86_64();
                        } else {
                            encodedHook = DefaultHooks.getX86_64();
                        }
                        if (encodedHook.length() > 0) {
                            hookList.add(encodedHook);
                            String hookName;
                            if (isApi23()) {
                                hookName = strings[76];
                            } else if (isAndroidNougat()) {
                                hookName = strings[85];
                            } else if (isAndroidOreoRange()) {
                                hookName = strings[49];
                            } else if (isAndroidPie()) {
                                hookName = strings[71];
                            } else if (isAndroid10()) {
                                hookName = strings[68];
                            } else {
                                hookName = strings[75];
                            }
                            hookNameList.add(hookName);
                        }
                    }

                    String encodedHook;
                    if (isApi23()) {
                        encodedHook = Api23Hooks.getArm64();
                    } else if (isAndroidNougat()) {
                        encodedHook = NougatHooks.getArm64();
                    } else if (isAndroidOreoRange()) {
                        encodedHook = OreoHooks.getArm64();
                    } else if (isAndroidPie()) {
                        encodedHook = PieHooks.getArm64();
                    } else if (isAndroid10()) {
                        encodedHook = Android10Hooks.getArm64();
                    } else {
                        encodedHook = DefaultHooks.getArm64();
                    }
                    if (encodedHook.length() > 0) {
                        hookList.add(encodedHook);
                        String hookName;
                        if (isApi23()) {
                            hookName = strings[87];
                        } else if (isAndroidNougat()) {
                            hookName = strings[78];
                        } else if (isAndroidOreoRange()) {
                            hookName = strings[58];
                        } else if (isAndroidPie()) {
                            hookName = strings[48];
                        } else if (isAndroid10()) {
                            hookName = strings[57];
                        } else {
                            hookName = strings[79];
                        }
                        hookNameList.add(hookName);
                    }
                } else {
                    // No ABI branch matched; the CPU ABI is reported and nothing is written.
                    sdkContext.getReporter().reportError(strings[55], strings[89], StorageUtil.getCpuAbi());
                    return false;
                }
            }

            if (hookList.isEmpty()) {
                sdkContext.getReporter().reportError(strings[74], strings[83], StorageUtil.getCpuAbi());
                return false;
            }

            // The name is fixed, so each candidate overwrites the previous one in the same file.
            File jar = new File(context.getFilesDir().getPath(), strings[81]);

            try {
                int i = 0;
                // Only InvocationTargetException moves on to the next candidate. With two
                // candidates, a failure at index 0 sets i to 1, and a failure at index 1 is
                // rethrown to the reporting catch. Any other exception ends the loop at once.
                while (i < hookList.size()) {
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(jar));
                    out.write(PayloadCodec.decode(hookList.get(i)));
                    // The stream is closed before the load call, so the file is complete when the
                    // library reads it.
                    out.close();

                    // Called before every load attempt, not just the first.
                    MDLUtils.prepare(sdkContext);
                    try {
                        // The load method is static, so the receiver is null and the jar's
                        // absolute path is the only argument.
                        MethodHooks.loadedClass.getMethod(strings[63], String.class).invoke(null, jar.getAbsolutePath());
                        installed = true;
                        Logger.logDebugLocal(strings[73], strings[77] + hookNameList.get(i));
                        return true; // successfully loaded
                    } catch (InvocationTargetException e) {
                        if (i == hookList.size() - 1) {
                            throw e; // the last candidate failed too, report it below
                        }
                        i++;
                    }
                }
                return false;
            } catch (IOException e) {
                sdkContext.getReporter().reportError(strings[51], strings[80] + e.getClass().getName() + strings[56], Logger.stackTraceOf(e));
                return false;
            } catch (NoSuchMethodException e) {
                sdkContext.getReporter().reportError(strings[59], strings[54], Logger.stackTraceOf(e));
                return false;
            } catch (IllegalAccessException e) {
                sdkContext.getReporter().reportError(strings[62], strings[72], Logger.stackTraceOf(e));
                return false;
            } catch (InvocationTargetException e) {
                sdkContext.getReporter().reportError(strings[69], strings[91], Logger.stackTraceOf(e));
                return false;
            } finally {
                // The written file is deleted on every exit from this block, success included.
                jar.delete();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    private synchronized static void setCurrentLabel(final String newLabel) {
        // The handler's label suffix is appended when a handler exists and its suffix is non-null.
        MethodHooks.pendingTag = newLabel;
        if (hookHandler != null && hookHandler.getLabelSuffix() != null) {
            MethodHooks.pendingTag = MethodHooks.pendingTag + "" + hookHandler.getLabelSuffix();
        }
        Logger.logDebugLocal(strings[47], strings[46] + MethodHooks.pendingTag);
    }

    /**
     * Retrieves any pending 'tag' that may have been set by the last library install attempt.
     */
    synchronized static public String getPendingTag() {
        return MethodHooks.pendingTag;
    }

    /**
     * The guts of starting up hooking any time MethodHooks have been installed
     */
    synchronized static public boolean start(Context context, final SdkContext sdkContext, boolean timeCrashOk, String appKey, String apiUrl) {
        // Clearing first keeps a failure tag from an earlier call from outliving a new attempt;
        // each failure below records its own tag and leaves ready false.
        pendingTag = null;
        // The feature flag stops start before any class is loaded or written.
        if (isAndroidLollipopOrLater() && FeatureFlags.hooksDisabled) {
            setCurrentLabel(strings[104]);
            return false;
        }

        // Any failure here is swallowed and start carries on.
        loadHookClasses();

        if (!installDex(context, sdkContext, false)) {
            setCurrentLabel(strings[109]);
            return false;
        }

        // Without an app key, initialize is skipped and remoteResult keeps its earlier value.
        if (appKey != null) {
            initialize(sdkContext, context, appKey, apiUrl);
        }

        if (hookHandler == null || !hookHandler.isActive()) {
            setCurrentLabel(strings[105]);
            return false;
        }

        // Set even though the verification steps below may still fail.
        setupDone = true;
        try {
            if (!hookHandler.start(context, timeCrashOk)) {
                setCurrentLabel(strings[107]);
                return false;
            }

            if (!verifyHooks()) {
                setCurrentLabel(strings[106]);
                return false;
            }

            if (!hookHandler.verify()) {
                setCurrentLabel(strings[108]);
                return false;
            }

            TraceLogger.checkLaunchId();
        } finally {
            // release runs whether the steps pass, fail or throw.
            hookHandler.release();
        }

        // Reached only after every step has passed; because the method is synchronized, callers of
        // canHook see ready together with the rest of the state.
        ready = true;
        return true;
    }

    /**
     * dumpLogFile prints out the stored log if FeatureFlags enable it, then deletes the file.
     */
    public static void dumpLogFile(String filePath) {
        // halted is read once here, so a change made while lines are being printed does not stop
        // the loop.
        boolean halted = HookListener.halted;
        if (FeatureFlags.dumpHookLogs) {
            try {
                File logFile = new File(filePath);

                // A missing file does nothing; the file is deleted only after every line has been
                // read.
                if (logFile.exists()) {
                    Logger.logDebugLocal(strings[159], strings[158]);

                    BufferedReader br = new BufferedReader(new FileReader(logFile));

                    String curLine;
                    int lineNumber = 0;
                    // Line numbers start at 0, and each line waits 1 ms; an exception, including
                    // an interruption of the sleep, ends the dump and is logged by the catch.
                    while ((curLine = br.readLine()) != null) {
                        Logger.logDebugLocal(strings[154], strings[157] + lineNumber++ + "" + curLine);
                        TimeUnit.MILLISECONDS.sleep(1L);
                        if (halted) {
                            break;
                        }
                    }
                    br.close();
                    logFile.delete();
                    return;
                }
            } catch (Exception e) {
                Logger.logDebugLocal(strings[156], strings[155] + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Class.forName initializes each named class in turn; a single catch covers them all, so the
     * first failure skips the rest of the list.
     */
    private static void loadHookClasses() {
        try {
            Class.forName(strings[137]);
            Class.forName(strings[140]);
            Class.forName(strings[150]);
            Class.forName(strings[143]);
            Class.forName(strings[124]);
            Class.forName(strings[128]);
            Class.forName(strings[131]);
            Class.forName(strings[149]);
            Class.forName(strings[148]);
            Class.forName(strings[135]);
            Class.forName(strings[126]);
            Class.forName(strings[147]);
            Class.forName(strings[144]);
            Class.forName(strings[132]);
            Class.forName(strings[139]);
            Class.forName(strings[127]);
            Class.forName(strings[138]);
            Class.forName(strings[133]);
            Class.forName(strings[134]);
            Class.forName(strings[136]);
            Class.forName(strings[145]);
            Class.forName(strings[122]);
            Class.forName(strings[125]);
            Class.forName(strings[141]);
            Class.forName(strings[129]);
            Class.forName(strings[130]);
            Class.forName(strings[146]);
            Class.forName(strings[123]);
            Class.forName(strings[142]);
        } catch (Exception e) {
        }
    }

    /**
     * When canHook is false the thrown exception lands in the catch, which asks for a GC on
     * Lollipop and later and clears stackRequested; when it is true nothing happens.
     */
    static void checkGcHook() {
        try {
            if (!canHook()) {
                throw new Exception();
            }
        } catch (Exception e) {
            if (isAndroidLollipopOrLater()) {
                Runtime.getRuntime().gc();
            }
            stackRequested = false;
        }
    }

    private static boolean verifyHooks() {
        try {
            // Puts a ProbeListener with a value count of 1 on HookProbe's one-String method before
            // that method is called.
            addListener(HookProbe.class.getDeclaredMethod("", String.class), new ProbeListener(), 1, false);
            int savedCallCount = callCount.get();
            HookProbe.probe(strings[43]);
            // An unchanged counter means the direct call did not pass through invokeHooked, so the
            // method is called again by reflection; that call's outcome is only logged.
            if (savedCallCount == callCount.get()) { /* the probe call was not intercepted */
                try {
                    Method method = HookProbe.class.getDeclaredMethod("", String.class);
                    method.setAccessible(true);
                    method.invoke(null, strings[42]);
                    Logger.logDebugLocal(strings[33], strings[38]);
                } catch (Exception e) {
                    Logger.logDebugLocalThrowable(strings[34], strings[37], e);
                }
            }

            // On API 23, a GregorianCalendar method is hooked, setGregorianChange is called, the
            // listener is removed through removeListenerIfActive, and setGregorianChange is called
            // again.
            if (isApi23()) {
                Method multiMethod = GregorianCalendar.class.getDeclaredMethod(strings[40]);
                HookListener result = addListener(multiMethod, new EnableFlagHandler(), 0, false);
                new GregorianCalendar().setGregorianChange(new Date());

                removeListenerIfActive(multiMethod, result);
                new GregorianCalendar().setGregorianChange(new Date());
            }

            // Runs on every version except API 23, and also on API 23 when HookListener.halted is
            // set by then.
            if (!isApi23() || HookListener.halted) {
                Method multiMethodB = GregorianCalendar.class.getDeclaredMethod(strings[39], int.class, int.class);
                Method multiMethodA = GregorianCalendar.class.getDeclaredMethod(strings[36]);

                if ((null != multiMethodB) && (null != multiMethodA)) {
                    addListener(multiMethodB, new EnableFlagHandler(), 0, false);
                    try {
                        // The two methods' accessibility is saved, forced on for the two
                        // reflective calls to multiMethodA on fresh calendars while multiMethodB
                        // is hooked, and then put back.
                        boolean wasAccessibleA = multiMethodA.isAccessible();
                        boolean wasAccessibleB = multiMethodB.isAccessible();
                        multiMethodA.setAccessible(true);
                        multiMethodB.setAccessible(true);

                        multiMethodA.invoke(new GregorianCalendar());
                        multiMethodA.invoke(new GregorianCalendar());

                        multiMethodA.setAccessible(wasAccessibleA);
                        multiMethodB.setAccessible(wasAccessibleB);
                    } catch (Exception e) {
                        // Any failure in the calls clears stackRequested, which makes the method
                        // return false.
                        stackRequested = false;
                    }
                }
            }

            // Passing needs stackRequested to still be set, and both verifying and found.
            if (!stackRequested) {
                return false;
            }
            return verifying && found;
        } catch (AssertionError | NoSuchMethodException e) {
            Logger.logDebugLocalThrowable(strings[41], strings[35], e);
            return false;
        }
    }

    /**
     * initialize installs the hook library once and runs the remote check
     */
    synchronized static public void initialize(SdkContext sdkContext, Context appContext, String appKey, String apiUrl) {
        // setupStarted is set before any work, so an initialize that stops early is never run
        // again.
        if (setupStarted) {
            return; /* we already initialized ourselves */
        }
        setupStarted = true;

        try {
            // When the class named by that entry can be loaded, initialize logs and returns
            // without installing; ClassNotFoundException lets it carry on.
            if (Class.forName(strings[12]) != null) {
                Logger.logDebugLocal(strings[10], strings[8]);
                return;
            }
        } catch (ClassNotFoundException e) {
        }

        if (!installDex(appContext, sdkContext, /*isPrimaryInit*/ true)) {
            Logger.logDebugLocal(strings[9], strings[11]);
            return;
        }

        // Reached only when installDex returned true, so loadedClass is set for the reflective
        // check.
        remoteResult = invokeRemoteCheck(sdkContext, appKey, apiUrl);
    }

    private static boolean invokeRemoteCheck(SdkContext sdkContext, String appKey, String apiUrl) {
        try {
            // Calls a static two-String method on the loaded class; each of the three reflective
            // failures is reported separately and gives false.
            Method isEnabledMethod = loadedClass.getMethod(strings[27], String.class, String.class);
            boolean checkResult = (Boolean) isEnabledMethod.invoke(null, appKey, apiUrl);
            Logger.logDebugLocal(strings[29], strings[26] + checkResult + strings[31] + appKey + strings[22] + apiUrl);
            return checkResult;
        } catch (NoSuchMethodException e) {
            sdkContext.getReporter().reportError(strings[32], strings[28], Logger.stackTraceOf(e));
        } catch (IllegalAccessException e) {
            sdkContext.getReporter().reportError(strings[30], strings[25], Logger.stackTraceOf(e));
        } catch (InvocationTargetException e) {
            sdkContext.getReporter().reportError(strings[24], strings[23], Logger.stackTraceOf(e));
        }
        return false;
    }

    /**
     * InvocationBridge's entry into the hook library's runtime, which is outside code not held here: nothing to call.
     */
    static Object invoke(Object function, Number endTime, Object... params) {
        return null;
    }

    public static void invokeDebugHook(SdkContext sdkContext) {
        if (FeatureFlags.debugHookEnabled) {
            // The one-argument form always passes -1 as the code.
            invokeDebugHook(-1, sdkContext);
        }
    }

    public static void invokeDebugHook(int code, SdkContext sdkContext) {
        if (FeatureFlags.debugHookEnabled) {
            // The event is posted and the caller's stack trace logged before the reflective call;
            // any exception from that call, including one caused by a still-null loadedClass, is
            // logged and not rethrown.
            sdkContext.getEventBus().post(new DebugHookEvent());
            Logger.logInfoForced(strings[5], strings[1] + Log.getStackTraceString(new Throwable()));
            try {
                loadedClass.getMethod(strings[4], int.class).invoke(null, code);
            } catch (Exception e) {
                Logger.logInfoForced(strings[2], strings[3] + e);
            }
        }
    }

    /**
     * Start hooking a method using the listener mechanism.
     */
    synchronized static HookListener addListener(Method m, HookListener hookListener, int valueCount, boolean removeStack) {
        // While the counter is 0, a method's first listener asks for a native hook unless an
        // override already holds one. The map entry is made even when hookHandler is null, so a
        // method first registered then is not hooked by later calls. The same listener added twice
        // is stored, and called, twice.
        int counter = HookListener.counter;
        if (counter == 0) {
            if (!listenerMap.containsKey(m)) {
                if (hookHandler != null && !overrideMap.containsKey(m)) {
                    hookHandler.hook(m, valueCount, removeStack);
                }
                listenerMap.put(m, new CopyOnWriteArrayList<HookListener>());
            }

            listenerMap.get(m).add(hookListener);
            return hookListener;
        }

        // With a nonzero counter nothing is registered; the toggle flips and the listener is
        // returned all the same, so callers cannot tell the difference.
        ControlState.toggled = !ControlState.toggled;
        return hookListener;
    }

    /**
     * Convenience method that adds a listener only when hooking is possible
     */
    synchronized static public void addListenerIfActive(Method m, HookListener hookListener) {
        // A silent no-op when hooking is not possible; it always passes a value count of 0.
        if (!canHook()) {
            return;
        }
        addListener(m, hookListener, 0, false);
    }

    /**
     * Stop listening to a method; the hook itself is removed once no listeners remain
     */
    synchronized static void removeListener(Method m, HookListener listener) {
        // Removes one occurrence of the listener; a method that was never registered is ignored.
        CopyOnWriteArrayList<HookListener> list = listenerMap.get(m);

        if (list == null) {
            return;
        }

        list.remove(listener);
        if (list.size() != 0) {
            return;
        }

        // On SDK 23 and below, an empty list stays in the map and the native hook stays installed.
        if (isAtMostMarshmallow()) {
            return;
        }

        // clean up hooks entirely if there are no listeners registered
        listenerMap.remove(m);

        // The map entry is already gone, but an override still needs the native hook, and without
        // a handler there is nothing to unhook.
        if (hookHandler == null || overrideMap.containsKey(m)) {
            // the method is still needed by an override
            return;
        }

        hookHandler.unhook(m);
    }

    /**
     * Conditionally call removeListener based on the current hooking state
     */
    synchronized static public void removeListenerIfActive(Method m, HookListener listener) {
        if (!canHook()) {
            return;
        }
        removeListener(m, listener);
    }

    /**
     * convenience method that automatically determines the number of parameters from a given Method
     */
    synchronized static public void addListenerWithParams(Method method, HookListener listener) {
        if (!canHook()) {
            return;
        }
        // The parameter count becomes the value count; for example, a three-parameter method
        // passes 3. More than seven throws, but only once canHook has passed.
        Class<?>[] paramTypes = method.getParameterTypes();
        if (paramTypes.length > 7) {
            throw new IllegalArgumentException(strings[121]);
        }
        addListener(method, listener, paramTypes.length, false);
    }

    synchronized static public void addListenerIfAbsent(Method m, HookListener hookListener) {
        // An entry left empty by removeListener on older versions still counts as present and
        // blocks the add.
        if (!listenerMap.containsKey(m)) {
            addListenerIfActive(m, hookListener);
        }
    }

    /**
     * Same presence check, but the add goes through addListenerWithParams, so the value count
     * follows the method's parameters.
     */
    synchronized static public void addListenerIfMissing(Method m, HookListener hookListener) {
        if (!listenerMap.containsKey(m)) {
            addListenerWithParams(m, hookListener);
        }
    }

    /**
     * Convenience method to hook a method by name (requires specifying the parameters used)
     */
    static public boolean hookMethod(HookListener hookListener, Class<?> cls, String methodName, Class<?>... params) {
        // Returns true even when canHook was false and nothing was added; only a failed lookup
        // gives false, and IllegalArgumentException for more than seven parameters propagates.
        try {
            addListenerWithParams(ReflectionUtils.findMethod(cls, methodName, params), hookListener);
        } catch (NoSuchMethodException e) {
            return false;
        }
        return true;
    }

    /**
     * Hooks method name in all levels of the class hierarchy, so any overrides are also hooked. If the same method is
     * overridden in more levels of the class hierarchy, it will also be hooked twice, and the listener notified twice.
     */
    static public void hookAllMethods(Class<?> cls, String methodName, HookListener hookListener) {
        // halted is read once; a break stops the scan of this class's methods only, and the
        // recursion still walks each superclass until it reaches null.
        boolean halted = HookListener.halted;

        if (cls == null) return;

        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(methodName)) {
                // Goes through addListenerIfAbsent, so a method that already has a map entry gets
                // no new listener here.
                addListenerIfAbsent(m, hookListener);
            }
            if (halted) {
                break;
            }
        }

        hookAllMethods(cls.getSuperclass(), methodName, hookListener);
    }

    /**
     * Registers a MethodOverride
     */
    synchronized static void registerOverride(Method m, MethodOverride methodOverride) {
        // While the counter is 0, the native hook is requested only when neither map knows the
        // method, and the override replaces any earlier one.
        int counter = HookListener.counter;
        if (counter == 0) {
            if (hookHandler != null && !overrideMap.containsKey(m) && !listenerMap.containsKey(m)) {
                hookHandler.hook(m, 0, false);
            }

            overrideMap.put(m, methodOverride);
        }

        // Runs whatever the counter was; each call made while ControlState.toggled is set
        // increments the counter, and a nonzero counter then stops addListener and installDex from
        // doing their normal work.
        if (ControlState.toggled) {
            counter++;
            HookListener.counter = counter;
        }
    }

    /**
     * static function called by the hooked code to trigger hooks
     */
    public static Object invokeHooked(Object targetObject, Method method, Object returnValue, Object... args) {
        // Counted before the bypass check, so verifyHooks sees bypassed calls too.
        callCount.incrementAndGet();

        // The bypass applies only to calls whose target is a View; other targets are still
        // dispatched.
        if (bypassed && targetObject instanceof View) {
            return returnValue;
        }

        try {
            callTracker.enter();
            // The original return value and a task holding the call are passed to SafeInvoker, and
            // whatever it returns becomes the hooked method's result.
            return SafeInvoker.call(strings[19], returnValue, new HookDispatchTask(method, targetObject, args, returnValue), false);
        } finally {
            callTracker.exit();
        }
    }

    /**
     * passes control to the override or the listeners of a hooked method
     */
    static Object dispatchHooked(Object target, Method method, Object returnValue, Object[] args) {
        // halted is read once on entry, so when it is set every call reaches at most one listener.
        boolean halted = HookListener.halted;

        if (TraceLogger.instance != null) {
            TraceLogger.instance.logMethod(method, args.length);
        }

        try {
            MethodOverride methodOverride;
            CopyOnWriteArrayList<HookListener> listeners;

            // Both lookups are taken under the class lock, and the override and listeners then run
            // outside it, so listener code runs without holding that lock.
            synchronized (MethodHooks.class) {
                methodOverride = overrideMap.get(method);
                listeners = listenerMap.get(method);
            }

            // An override wins outright: listeners are not called and its result replaces the
            // return value.
            if (methodOverride != null) {
                return methodOverride.apply(method, target, returnValue);
            }

            if (listeners != null) {
                for (HookListener listener : listeners) {
                    // Listener results are ignored; the original return value is always returned
                    // on this path.
                    listener.onCall(method, target, args, returnValue);
                    if (halted) {
                        break;
                    }
                }
            }

            return returnValue;
        } finally {
            // Pairs with logMethod above, running even when a listener or override throws.
            if (TraceLogger.instance != null) {
                TraceLogger.instance.endCall();
            }
        }
    }

    static boolean isAndroidLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns true when the device or build is known to need the fallback instead of hooking
     */
    static boolean shouldUseFallback(final SdkContext sdkContext) {
        // Each case that selects the fallback goes through checkAndReport, which reports its own
        // tag.
        if (isAboveAndroid11()) {
            return checkAndReport(sdkContext, true, strings[115]);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // From M on, a nonzero value in that Build.VERSION field selects the fallback, and
                // so does any failure to read it.
                if (Build.VERSION.class.getField(strings[116]).getInt(null) != 0) {
                    return checkAndReport(sdkContext, true, strings[113]);
                }
            } catch (Exception e) {
                return checkAndReport(sdkContext, true, strings[110]);
            }
        }

        // For these devices, the fallback applies only while the rollout is not active; otherwise
        // it is logged and hooking goes ahead.
        if (isOemSensitive()) {
            boolean update = checkAndReport(sdkContext, !RolloutManager.isActive(), strings[119]);
            if (!update) {
                Logger.logDebugLocal(strings[118], strings[112]);
            }
            return update;
        }

        // A manufacturer prefix match on the first entry selects the fallback on any version; on
        // Nougat two more prefixes do as well; anything else returns false.
        if (!Build.MANUFACTURER.toLowerCase().startsWith(strings[117])) {
            if (!isAndroidNougat()) {
                return false;
            }
            if (!Build.MANUFACTURER.toLowerCase().startsWith(strings[111])) {
                if (!Build.MANUFACTURER.toLowerCase().startsWith(strings[120])) {
                    return false;
                }
            }
        }

        return checkAndReport(sdkContext, true, strings[114]);
    }

    /**
     * Reports only when result is true and hands result back unchanged, so callers can return the
     * call directly.
     */
    private static boolean checkAndReport(final SdkContext sdkContext, boolean result, String tag) {
        if (result) {
            Logger.logDebugLocal(strings[21], strings[20] + tag);
            sdkContext.getReporter().reportEvent(EventType.HOOKS_UNSUPPORTED, new FallbackReason(tag));
        }
        return result;
    }

    /**
     * Returns true for the manufacturer and model combinations that need special handling
     */
    public static boolean isOemSensitive() {
        // Manufacturer and model are lowercased first; the model only has to appear somewhere
        // inside the list entry, so a substring of a listed model matches too.
        String brand = android.os.Build.MANUFACTURER.toLowerCase();
        if (brand.equals(strings[152]) || brand.equals(strings[151])) {
            String model = android.os.Build.MODEL.toLowerCase();
            return strings[153].indexOf("" + model + "") >= 0;
        } else {
            return false;
        }
    }

    static boolean isApi23() {
        return android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.M;
    }

    static boolean isAtMostMarshmallow() {
        return android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M;
    }

    /** Returns true if Build.VERSION.SDK_INT is N or N_MR1 */
    static boolean isAndroidNougat() {
        // Covers SDK 24 and 25.
        return android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.N || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.N_MR1;
    }

    static boolean isAndroidNougatOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
    }

    /** Returns true if Build.VERSION.SDK_INT is O or O_MR1 */
    static boolean isAndroidOreoRange() {
        // Covers SDK 26 and 27.
        return android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O_MR1;
    }

    /** Returns true if Build.VERSION.SDK_INT == P */
    public static boolean isAndroidPie() {
        return android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.P;
    }

    /** Returns true if Build.VERSION.SDK_INT is P or later */
    static boolean isAndroidPieOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P;
    }

    static boolean isAndroid10() {
        return android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q;
    }

    static boolean isAndroid11() {
        return android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.R;
    }

    /**
     * True from SDK 31 on; installDex and shouldUseFallback both refuse hooking there.
     */
    static boolean isAboveAndroid11() {
        return android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R;
    }

    /**
     * loadClassFromJar writes the decoded jar to the cache (if not already there), opens it with a class loader
     * created by reflection and loads the hook class from it
     */
    private static Class<?> loadClassFromJar(Context context, String encodedJar, String hash) {
        // The current policy is saved; on O and later it is relaxed for the file and loader work,
        // and the finally restores it on every exit.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StrictMode.setThreadPolicy(ThreadPolicies.permissive());
        }

        try {
            byte[] buffer = PayloadCodec.decode(encodedJar);

            // The hash is part of the cache file name, so payloads with different hashes get
            // separate files; an existing file of the same name is reused without being rewritten.
            File jar = new File(context.getCacheDir(), strings[102] + hash + strings[98]);

            Object classLoader = jar;
            if (HookListener.counter == 0) {
                if (!jar.exists()) {
                    // write to a temporary file first, then move it into place
                    File temp = File.createTempFile(strings[101], strings[103], context.getCacheDir());

                    JarOutputStream jos = new JarOutputStream(new FileOutputStream(temp));
                    jos.putNextEntry(new JarEntry(strings[97]));
                    jos.write(buffer);

                    jos.closeEntry();
                    jos.close();

                    temp.renameTo(jar);
                }

                // The loader class is found by name and built through a (String, String, String,
                // ClassLoader) constructor, given the jar path, the cache directory, null, and
                // this class's loader as parent.
                classLoader = Class.forName(strings[100])
                        .getConstructor(String.class, String.class, String.class, ClassLoader.class)
                        .newInstance(jar.getPath(), context.getCacheDir().getAbsolutePath(), null, MethodHooks.class.getClassLoader());
            }

            // Calls the loader's one-String method by reflection to get the named class from the
            // jar.
            return (Class<?>) classLoader.getClass().getMethod(strings[96], String.class).invoke(classLoader, strings[99]);
        } catch (ClassNotFoundException e) {
        } catch (InvocationTargetException e) {
        } catch (InstantiationException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (IOException e) {
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        // Every listed exception is swallowed, so any failure gives null, which installDex treats
        // as a failed install.
        return null;
    }

    static String getDefaultName() {
        return strings[0];
    }

    public static boolean isHookingActive() {
        // Needs start to have reached handler start and a handler to exist; after that the
        // handler's own flag decides.
        if (!setupDone || hookHandler == null) {
            return false;
        }

        return hookHandler.isActive();
    }

    public static void refreshHandler() {
        // Safe to call before install, because without a handler it does nothing; start also calls
        // release in its finally block.
        if (null != hookHandler) {
            hookHandler.release();
        }
    }

}
