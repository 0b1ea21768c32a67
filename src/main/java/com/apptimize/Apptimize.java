package com.apptimize;

import android.app.Application;
import android.content.Context;

/**
 * The SDK's public entry point. An app calls {@link #setup(Context, String)} once, at start.
 */
public class Apptimize {
    private static final String LOG_TAG = Apptimize.class.getSimpleName();

    static int flowFlag = 0;
    static int loopFlag = 0;
    static int mode = 0;

    static SdkContext H;
    static final Provider coreProvider = ProviderFactory.create();

    private static String appKey;
    private static ApptimizeOptions options;

    public enum UnenrollmentReason {
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        OTHER
    }

    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable);
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions());
    }

    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options) {
        if (H != null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        Logger.setMinLevel(options.getLogLevel());
        Logger.setMonitor(options.getLogMonitor(), false);
        SdkContext sdk = new CoreFactory().run();
        if (sdk == null) {
            return;
        }
        Apptimize.appKey = appKey;
        Apptimize.options = options;
        PreferenceStore.getInstance().setup(appContext);
        sdk.getDispatcher().start((Application) appContext);
        H = sdk;
    }

    static void logMessage(String message) {
        Logger.logInfo(LOG_TAG, message);
    }

    static void handleEnabled() {
    }

    static void disable() {
    }
}
