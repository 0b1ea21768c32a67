/*
 * Records nested call traces per thread into files in the app's files directory, but only when
 * method tracking is enabled. Instrumented code opens a unit with logMethod, logStart, logEnd,
 * logCall or logNamed and closes it with endCall. Each thread keeps a fixed-size stack of pending
 * frames, and a closed frame is written to the main writer with its start offset and elapsed time
 * in microseconds. beginSection and endSection write free-form lines through the static instance,
 * which checkLaunchId sets from the singleton. Writes are flushed by a delayed task on the main
 * looper, and any exception in the logging path sets a static flag that stops further recording.
 */
package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceLogger {
    /**
     * Table of 27 message fragments, filled once by the static initializer below. Logging and
     * error paths read it by fixed index, so reordering entries changes every message that uses
     * them.
     */
    private static final String[] strings;

    // Decodes the XOR-obfuscated string table.
    static {
        // A small state machine fills the array in order. The first pass (state -1) falls to
        // default, which stores entry 0 and moves to state 0 with index 1. Each case then stores
        // at index and advances both by one. Case 25 stores entry 26 and exits, so there are
        // exactly 27 passes.
        String[] decoded = new String[27];
        int index = 0;
        int state = -1;
        decodeLoop:
        while (true) {
            String string = "";
            char[] chars = string.toCharArray();
            int pos = 0;
            // Each character is XORed with one of five key values chosen by pos % 5, so positions
            // 0, 5, 10 share the first value and positions 1, 6, 11 share the second. The guard
            // skips the do-while for empty input, which yields an empty entry.
            if (chars.length > 0) do {
                char character = chars[pos];
                int keyIndex = (pos % 5);
                chars[pos] = (char) (character ^ (((keyIndex == 0) ? 18 : ((keyIndex == 1) ? 105 : ((keyIndex == 2) ? 77 : ((keyIndex == 3) ? 50 : 4))))));
                pos++;
            } while (pos < chars.length);
            // The result is interned, so equal entries share one String instance.
            String string2 = (new String(chars)).intern();
            switch (state) {
                case 0:
                    decoded[index] = string2;
                    state = 1;
                    index = 2;
                    continue;
                case 1:
                    decoded[index] = string2;
                    state = 2;
                    index = 3;
                    continue;
                case 2:
                    decoded[index] = string2;
                    state = 3;
                    index = 4;
                    continue;
                case 3:
                    decoded[index] = string2;
                    state = 4;
                    index = 5;
                    continue;
                case 4:
                    decoded[index] = string2;
                    state = 5;
                    index = 6;
                    continue;
                case 5:
                    decoded[index] = string2;
                    state = 6;
                    index = 7;
                    continue;
                case 6:
                    decoded[index] = string2;
                    state = 7;
                    index = 8;
                    continue;
                case 7:
                    decoded[index] = string2;
                    state = 8;
                    index = 9;
                    continue;
                case 8:
                    decoded[index] = string2;
                    state = 9;
                    index = 10;
                    continue;
                case 9:
                    decoded[index] = string2;
                    state = 10;
                    index = 11;
                    continue;
                case 10:
                    decoded[index] = string2;
                    state = 11;
                    index = 12;
                    continue;
                case 11:
                    decoded[index] = string2;
                    state = 12;
                    index = 13;
                    continue;
                case 12:
                    decoded[index] = string2;
                    state = 13;
                    index = 14;
                    continue;
                case 13:
                    decoded[index] = string2;
                    state = 14;
                    index = 15;
                    continue;
                case 14:
                    decoded[index] = string2;
                    state = 15;
                    index = 16;
                    continue;
                case 15:
                    decoded[index] = string2;
                    state = 16;
                    index = 17;
                    continue;
                case 16:
                    decoded[index] = string2;
                    state = 17;
                    index = 18;
                    continue;
                case 17:
                    decoded[index] = string2;
                    state = 18;
                    index = 19;
                    continue;
                case 18:
                    decoded[index] = string2;
                    state = 19;
                    index = 20;
                    continue;
                case 19:
                    decoded[index] = string2;
                    state = 20;
                    index = 21;
                    continue;
                case 20:
                    decoded[index] = string2;
                    state = 21;
                    index = 22;
                    continue;
                case 21:
                    decoded[index] = string2;
                    state = 22;
                    index = 23;
                    continue;
                case 22:
                    decoded[index] = string2;
                    state = 23;
                    index = 24;
                    continue;
                case 23:
                    decoded[index] = string2;
                    state = 24;
                    index = 25;
                    continue;
                case 24:
                    decoded[index] = string2;
                    state = 25;
                    index = 26;
                    continue;
                case 25:
                    decoded[index] = string2;
                    break decodeLoop;
                default:
                    decoded[index] = string2;
                    state = 0;
                    index = 1;
            }
        }
        strings = decoded;
    }

    /**
     * Target of the static beginSection and endSection. It stays null until checkLaunchId copies
     * the singleton into it, and section lines are silently dropped before then.
     */
    public static TraceLogger instance = null;
    public static int callDepth = 0;

    static final String logTag         = TraceLogger.class.getSimpleName();
    /**
     * Number of per-thread stack slots that can hold a pending frame. Calls nested deeper than
     * this are written immediately with elapsed -1 instead of being timed.
     */
    static       int    maxDepth        = 4;
    static       int    maxRecords      = 50;
    /**
     * Singleton created lazily by getInstance.
     */
    private static TraceLogger sharedInstance = null;

    /**
     * Set by logError and never cleared in this class. Because it is static, once it is true every
     * public logging entry point of every instance returns early.
     */
    private static boolean failed     = false;
    /**
     * One of the four method names that isTraced refuses to trace.
     */
    private static String  ignoredName = MethodHooks.variantLabel;
    private static String  excludedName;
    private static String  methodLabel;
    private static String  excludedPrefix;
    private static String  callLabel;
    private static String  objectLabel;
    private static String  setLabel;
    private static String  putLabel;
    private static String  eventLabel;

    // Decodes the XOR-obfuscated method names and record labels.
    static {
        // Applies the same per-character transform as the table above to eight entries. The first
        // four are the method names isTraced skips, and the last four are the labels writeRecord
        // prints for event types d, a, b, c and f.
        String[] labels = new String[8];
        for (int labelIndex = 0; labelIndex < labels.length; labelIndex++) {
            char[] chars = "".toCharArray();
            int pos = 0;
            if (chars.length > 0) do {
                char character = chars[pos];
                int keyIndex = (pos % 5);
                chars[pos] = (char) (character ^ (((keyIndex == 0) ? 18 : ((keyIndex == 1) ? 105 : ((keyIndex == 2) ? 77 : ((keyIndex == 3) ? 50 : 4))))));
                pos++;
            } while (pos < chars.length);
            labels[labelIndex] = (new String(chars)).intern();
        }
        TraceLogger.excludedName = labels[0];
        TraceLogger.methodLabel = labels[1];
        TraceLogger.excludedPrefix = labels[2];
        TraceLogger.callLabel = labels[3];
        TraceLogger.objectLabel = labels[4];
        TraceLogger.setLabel = labels[5];
        TraceLogger.putLabel = labels[6];
        TraceLogger.eventLabel = labels[7];
    }

    /**
     * Caches Method.toString results so each method's text is built only once. Guarded by
     * synchronizing on the map itself.
     */
    private final Map<Method, String> methodStrings = new HashMap<>();

    /**
     * Memoizes isTraced's verdict per method as 1 (traced) or 0 (skipped). Guarded by its own
     * monitor.
     */
    private final Map<Method, Long> methodTraced = new HashMap<>();

    /**
     * Receives closed frames and error dumps. It is null when tracking was off at construction or
     * when opening the file threw.
     */
    final  OutputStreamWriter                            mainWriter;
    /**
     * Receives beginSection lines. It is null if opening its file threw.
     */
    final  OutputStreamWriter                            debugWriter;
    /**
     * True once a flush task has been posted. scheduleFlush checks it so repeated writes do not
     * post duplicate tasks.
     */
    boolean                                              flushScheduled = false;
    /**
     * Bound to the main looper, so posted flush tasks run on the main thread.
     */
    private        Handler                               handler        = new Handler(Looper.getMainLooper());
    private static final ConcurrentHashMap<Class<?>, String>   classNameCache;

    static {
        // Holds callerName's result per class. The cache exists only when tracking is enabled at
        // class load; when it is null, callerName returns "" without inspecting the stack.
        classNameCache = Config.trackMethods ? new ConcurrentHashMap<Class<?>, String>() : null;
    }

    /**
     * Per-thread state keyed by thread id. Access is guarded by synchronizing on this map in
     * currentState.
     */
    private final           ThreadStateMap threadStates   = new ThreadStateMap(this);
    /**
     * Reference point for every written time offset: (now - startNanos) / 1000 gives microseconds
     * since this instance was built.
     */
    private                 long           startNanos     = System.nanoTime();

    /**
     * Creates the instance on the first call using the current trackMethods value. Later calls
     * ignore their context, so the first caller's files directory is the one used.
     */
    public static TraceLogger getInstance(Context context) {
        if (TraceLogger.sharedInstance == null) {
            TraceLogger.sharedInstance = new TraceLogger(context, Config.trackMethods);
        }
        return TraceLogger.sharedInstance;
    }

    /**
     * The main file is opened only when tracking is enabled; the debug file is always opened. Each
     * file is deleted before being opened in append mode, so every construction starts with empty
     * files. If anything throws, it is logged and the finally block keeps whichever writers were
     * already open; for example, a failure on the debug file leaves mainWriter set and debugWriter
     * null.
     */
    private TraceLogger(Context context, boolean enabled) {
        OutputStreamWriter mainWriter2 = null;
        OutputStreamWriter debugWriter2 = null;
        try {
            if (enabled) {
                Logger.logInfoLocal(TraceLogger.logTag, TraceLogger.strings[17] + context.getFilesDir().getAbsolutePath());
                final File mainFile = new File(context.getFilesDir().getAbsolutePath(), TraceLogger.strings[14]);
                mainFile.delete();
                mainWriter2 = new OutputStreamWriter(new FileOutputStream(mainFile, true), TraceLogger.strings[20]);
                System.out.println(TraceLogger.strings[12] + mainWriter2 + TraceLogger.strings[19] + mainFile);
            }
            Logger.logInfoLocal(TraceLogger.logTag, TraceLogger.strings[15] + context.getFilesDir().getAbsolutePath() + "" + TraceLogger.strings[13]);
            final File debugFile = new File(context.getFilesDir().getAbsolutePath(), TraceLogger.strings[9]);
            debugFile.delete();
            debugWriter2 = new OutputStreamWriter(new FileOutputStream(debugFile, true), TraceLogger.strings[18]);
            System.out.println(TraceLogger.strings[16] + debugWriter2 + TraceLogger.strings[11] + debugFile);
        } catch (Exception e) {
            Logger.logInfoLocalThrowable(TraceLogger.logTag, TraceLogger.strings[10], e);
        } finally {
            this.mainWriter = mainWriter2;
            this.debugWriter = debugWriter2;
        }
    }

    /**
     * Pushes a frame only when tracking is on, no earlier failure set the flag, the method is
     * non-null and isTraced accepts it. The frame is labelled with the cached Method.toString
     * text. endCall pops one frame per call on the same thread.
     */
    public void logMethod(final Method method, final int depth) {
        try {
            if (!Config.trackMethods) {
                return;
            }
            if (TraceLogger.failed || method == null) {
                return;
            }
            if (!this.isTraced(method)) {
                return;
            }
            this.recordEvent(EventType.d, this.methodString(method));
        } catch (Exception e) {
            this.logError(e);
        }
    }

    /**
     * Same gating as logMethod without the method filter. Pushes a type-a frame labelled by
     * describe(object).
     */
    public void logStart(final Object object) {
        try {
            if (!Config.trackMethods) {
                return;
            }
            if (TraceLogger.failed) {
                return;
            }
            this.recordEvent(EventType.a, this.describe(object));
        } catch (Exception e) {
            this.logError(e);
        }
    }

    /**
     * Same gating as logStart; pushes a type-b frame labelled by describe(object).
     */
    public void logEnd(final Object object) {
        try {
            if (!Config.trackMethods) {
                return;
            }
            if (TraceLogger.failed) {
                return;
            }
            this.recordEvent(EventType.b, this.describe(object));
        } catch (Exception e) {
            this.logError(e);
        }
    }

    /**
     * Same gating as logStart; pushes a type-c frame labelled by describe(object).
     */
    public void logCall(final Object object) {
        try {
            if (!Config.trackMethods) {
                return;
            }
            if (TraceLogger.failed) {
                return;
            }
            this.recordEvent(EventType.c, this.describe(object));
        } catch (Exception e) {
            this.logError(e);
        }
    }

    /**
     * Same gating as logStart; pushes a type-f frame labelled with the callback's identifier
     * through describe.
     */
    public void logNamed(final ActivityCallback activityCallback) {
        try {
            if (!Config.trackMethods) {
                return;
            }
            if (TraceLogger.failed) {
                return;
            }
            this.recordEvent(EventType.f, this.describe(activityCallback));
        } catch (Exception e) {
            this.logError(e);
        }
    }

    /**
     * Publishes the singleton to the static instance only when tracking is enabled, which is what
     * lets section lines be written. If getInstance has not run yet, instance stays null.
     */
    static void checkLaunchId() {
        if (Config.trackMethods) {
            TraceLogger.instance = TraceLogger.sharedInstance;
        }
    }

    /**
     * Begin messages go to debugWriter; endSection below sends its messages to mainWriter.
     */
    public static void beginSection(final String message) {
        if (TraceLogger.instance != null) {
            TraceLogger.instance.writeLine(message, true);
        }
    }

    public static void endSection(final String message) {
        if (TraceLogger.instance != null) {
            TraceLogger.instance.writeLine(message, false);
        }
    }

    /**
     * Builds one line from the thread name, id, current stack depth, microseconds since start and
     * the message. For example, 2,500,000 ns after construction prints 2500. The writer's monitor
     * keeps lines from different threads from interleaving, and only begin messages are echoed to
     * the debug log.
     */
    private void writeLine(final String message, final boolean isBeginMessage) {
        final OutputStreamWriter writer = isBeginMessage ? this.debugWriter : this.mainWriter;
        if (writer != null) {
            final ThreadState threadState = this.currentState();
            synchronized (writer) {
                try {
                    final String title = threadState.name + "" + threadState.id + "" + threadState.depth + " " + (System.nanoTime() - this.startNanos) / 1000L + TraceLogger.strings[23] + message;
                    writer.write(title + "\n");
                    if (isBeginMessage) {
                        Logger.logDebugLocal(TraceLogger.logTag, TraceLogger.strings[21] + title);
                    }
                    this.scheduleFlush();
                } catch (Exception e) {
                    Logger.logErrorForcedThrowable(TraceLogger.logTag, TraceLogger.strings[22], e);
                }
            }
        }
    }

    /**
     * While the thread is in a suppressed region, this only bumps the counter, so the matching
     * endCall decrements it instead of popping a real frame. Otherwise the frame is pushed with
     * the current time.
     */
    private void recordEvent(final EventType type, final String name) {
        final ThreadState threadState = this.currentState();
        if (threadState.suppressedDepth > 0) {
            ++threadState.suppressedDepth;
            return;
        }
        this.pushRecord(threadState, type, name, System.nanoTime());
    }

    /**
     * Pops one frame for the calling thread. The suppression counter is consumed first, and a
     * depth of 0 is ignored so an extra endCall cannot go negative. Frames at or beyond maxDepth
     * were already written by pushRecord. With maxDepth 4, depth 5 drops to 4 and returns, while
     * depth 4 drops to 3 and writes frames[3].
     */
    public void endCall() {
        try {
            if (!Config.trackMethods) {
                return;
            }
            if (TraceLogger.failed) {
                return;
            }
            final ThreadState threadState = this.currentState();
            if (threadState.suppressedDepth > 0) {
                --threadState.suppressedDepth;
                return;
            }
            if (threadState.depth <= 0) {
                return;
            }
            --threadState.depth;
            if (threadState.depth >= TraceLogger.maxDepth) {
                return;
            }
            // Both values come from the frame's stored timestamp; writeRecord turns each into
            // microseconds.
            final long startNanos = threadState.frames[threadState.depth].timestamp;
            final long elapsedNanos = System.nanoTime() - threadState.frames[threadState.depth].timestamp;
            this.writeRecord(threadState.name, threadState.id, threadState.frames[threadState.depth].payload, threadState.frames[threadState.depth].key, threadState.depth, startNanos, elapsedNanos);
        } catch (Exception e) {
            this.logError(e);
        }
    }

    /**
     * Slots are created lazily and then reused by overwriting their fields. Depth is incremented
     * even past maxDepth so endCall's decrements stay balanced with pushes.
     */
    private void pushRecord(final ThreadState threadState, final EventType type, final String name, final long currentNanoTime) {
        if (threadState.depth < TraceLogger.maxDepth) {
            if (threadState.frames[threadState.depth] == null) {
                threadState.frames[threadState.depth] = new PendingRecord(this, null);
            }
            threadState.frames[threadState.depth].payload = type;
            threadState.frames[threadState.depth].key = name;
            threadState.frames[threadState.depth].timestamp = currentNanoTime;
        } else {
            // No slot exists at this depth, so the record is written now. Its elapsed value of -1
            // prints as 0, because -1L / 1000L is 0 in integer division.
            this.writeRecord(threadState.name, threadState.id, type, name, threadState.depth, System.nanoTime(), -1L);
        }
        ++threadState.depth;
    }

    /**
     * Finds or creates the state for the calling thread's id under the map's lock. Each caller
     * then works only on its own thread's state.
     */
    private ThreadState currentState() {
        final Long currentThreadId = Thread.currentThread().getId();
        ThreadState threadState;
        synchronized (this.threadStates) {
            threadState = this.threadStates.get(currentThreadId);
            if (threadState == null) {
                threadState = new ThreadState(this, currentThreadId, Thread.currentThread().getName());
                this.threadStates.put(currentThreadId, threadState);
            }
        }
        return threadState;
    }

    /**
     * The first call for a method stores its toString text; later calls return the cached string.
     */
    private String methodString(final Method method) {
        String methodString;
        synchronized (this.methodStrings) {
            methodString = this.methodStrings.get(method);
            if (methodString == null) {
                methodString = method.toString();
                this.methodStrings.put(method, methodString);
            }
        }
        return methodString;
    }

    /**
     * Starts from the default strings[3] and keeps it if any step throws. Counter and BreakFlags
     * report getName and ActivityCallback its identifier. Any other object reports the toString of
     * a public zero-argument method, named by strings[4], looked up on its class. A null object
     * reaches that last branch, throws, and the exception is swallowed, giving the default.
     */
    private String describe(Object object) {
        String string = TraceLogger.strings[3];
        try {
            if (object instanceof Counter) {
                string = ((Counter) object).getName();
            }
            else if (object instanceof BreakFlags) {
                string = ((BreakFlags) object).getName();
            }
            else if (object instanceof ActivityCallback) {
                string = ((ActivityCallback) object).getIdentifier();
            }
            else {
                string = object.getClass().getMethod(TraceLogger.strings[4]).toString();
            }
        }
        catch (Exception ex) { }
        return string;
    }

    /**
     * On a cache miss, compares the method's simple name with four fixed names using
     * DeviceIdentity.equal. It stores 0 on any match and 1 otherwise, so the comparison runs once
     * per Method object.
     */
    private boolean isTraced(final Method method) {
        Long n;
        synchronized (this.methodTraced) {
            n = this.methodTraced.get(method);
            if (n == null) {
                final String name = method.getName();
                n = (long)(DeviceIdentity.equal(TraceLogger.ignoredName, name) || DeviceIdentity.equal(TraceLogger.excludedName, name) || DeviceIdentity.equal(TraceLogger.methodLabel, name) || DeviceIdentity.equal(TraceLogger.excludedPrefix, name) ? 0 : 1);
                this.methodTraced.put(method, n);
            }
        }
        return n == 1L;
    }

    /**
     * Formats thread name, id, depth, start offset and elapsed time, both in microseconds,
     * followed by a label chosen by event type. A frame started 3,000,000 ns after construction
     * and lasting 1,500,000 ns prints 3000 and 1500. Types not listed fall back to strings[5].
     * Holding mainWriter's monitor serializes this with logError and endSection.
     */
    private void writeRecord(final String threadName, final long threadId, final EventType eventType, final String name, final int depth, final long startNanos, final long elapsedNanos) {
        if (this.mainWriter != null) {
            synchronized (this.mainWriter) {
                try {
                    final String string = threadName + "" + threadId + "" + depth + " " + (startNanos - this.startNanos) / 1000L + TraceLogger.strings[6] + elapsedNanos / 1000L + TraceLogger.strings[8];
                    String string2;
                    if (eventType == EventType.d) {
                        string2 = TraceLogger.callLabel;
                    }
                    else if (eventType == EventType.a) {
                        string2 = TraceLogger.objectLabel;
                    }
                    else if (eventType == EventType.b) {
                        string2 = TraceLogger.setLabel;
                    }
                    else if (eventType == EventType.c) {
                        string2 = TraceLogger.putLabel;
                    }
                    else if (eventType == EventType.f) {
                        string2 = TraceLogger.eventLabel;
                    }
                    else {
                        string2 = TraceLogger.strings[5];
                    }
                    this.mainWriter.write(string + string2 + " " + name + "\threadId");
                    this.scheduleFlush();
                } catch (Exception e) {
                    Logger.logErrorForcedThrowable(TraceLogger.logTag, TraceLogger.strings[7], e);
                }
            }
        }
    }

    /**
     * Runs while a writer's monitor is held. It posts FlushTask2 to run 5000 ms later on the main
     * looper and marks it pending, so writes in that window only append.
     */
    private void scheduleFlush() {
        if (!this.flushScheduled) {
            this.handler.postDelayed(new FlushTask2(this), 5000L);
            this.flushScheduled = true;
        }
    }

    /**
     * Sets failed first, so later calls stop even if writing the report throws. The message and
     * stack trace are flushed to mainWriter at once instead of waiting for the delayed flush. The
     * outer catch keeps error handling from ever throwing back into the instrumented caller.
     */
    private void logError(final Exception e) {
        TraceLogger.failed = true;
        try {
            if (this.mainWriter != null) {
                synchronized (this.mainWriter) {
                    try {
                        this.mainWriter.write(TraceLogger.strings[2] + e.getMessage() + " " + Logger.stackTraceOf(e) + "\n");
                        this.mainWriter.flush();
                    } catch (Exception e2) {
                        Logger.logErrorForcedThrowable(TraceLogger.logTag, TraceLogger.strings[0], e2);
                    }
                }
            }
            Logger.logErrorForcedThrowable(TraceLogger.logTag, TraceLogger.strings[1], e);
        } catch (Exception ex) { }
    }

    /**
     * The object must be non-null: its class is read before the try, outside any catch. On a cache
     * miss, the result, even the default strings[25] when no frame matches, is cached per class,
     * so each class walks the stack at most once. If the walk throws, strings[24] is returned and
     * nothing is cached.
     */
    public static String callerName(final Object object) {
        if (TraceLogger.classNameCache == null) {
            return "";
        }
        String string = TraceLogger.classNameCache.get(object.getClass());
        if (string == null) {
            try {
                string = TraceLogger.strings[25];
                final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                // Looks for the first frame whose file name equals strings[26]; the frame two
                // positions deeper is taken as the caller's file and line.
                for (int i = 0; i < stackTrace.length; ++i) {
                    if (stackTrace[i].getFileName().equals(TraceLogger.strings[26])) {
                        // Guards the i + 2 lookup; if the marker frame is too near the bottom of
                        // the stack, the default string is kept.
                        if (i + 2 < stackTrace.length) {
                            string = stackTrace[i + 2].getFileName() + "" + stackTrace[i + 2].getLineNumber();
                            final String fileName = stackTrace[i + 2].getFileName();
                            // Searches deeper frames in the same file for a class name to prefix.
                            // Names that are null or that hasNumericSuffix accepts are skipped,
                            // and the first remaining frame adds its short class name and method
                            // name.
                            for (int j = i + 3; j < stackTrace.length; ++j) {
                                if (DeviceIdentity.equal(fileName, stackTrace[j].getFileName())) {
                                    final String className = stackTrace[j].getClassName();
                                    if (className == null || hasNumericSuffix(className)) {
                                        continue;
                                    }
                                    final int lastIndex = className.lastIndexOf("");
                                    String substring = className;
                                    if (lastIndex != -1) {
                                        substring = className.substring(lastIndex + 1);
                                    }
                                    string = "" + substring + "" + stackTrace[j].getMethodName() + "" + string;
                                    break;
                                }
                            }
                        }
                        // Stops after the first marker frame whether or not a caller was found, so
                        // later marker frames are never examined.
                        break;
                    }
                }
                TraceLogger.classNameCache.put(object.getClass(), string);
            }
            catch (Exception ex) {
                string = TraceLogger.strings[24];
            }
        }
        return string;
    }

    /**
     * Finds the separator string from position i and returns true as soon as a match is followed
     * by an ASCII digit. A match on the last character, or no further match, returns false. i
     * moves past each match, so the scan always advances.
     */
    private static boolean hasNumericSuffix(final String s) {
        for (int i = 0; i < s.length(); ) {
            final int index = s.indexOf("", i);
            if (index < 0) {
                return false;
            }
            if (index == s.length() - 1) {
                return false;
            }
            if (s.charAt(index + 1) >= '0' && s.charAt(index + 1) <= '9') {
                return true;
            }
            i = index + 1;
        }
        return false;
    }

}
