package com.apptimize;

import android.content.Context;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manages device pairing state and the stored pairing code.
 */
public class DevicePairing
{
    public static final String TAG = DevicePairing.class.getSimpleName();

    final Context context;
    final String appId;
    final String sdkKey;

    final String appKey;

    final SessionStore settings;

    final AtomicBoolean enableRequested = new AtomicBoolean(false);
    /** True once pairing is active. */
    final AtomicBoolean enabled = new AtomicBoolean(false);
    private final AtomicReference<Future<?>> pendingTask = new AtomicReference<>(null);
    /** Whether device pairing is allowed by the properties or the options. */
    private final boolean pairingEnabled;

    final AtomicReference<String> pairingCode = new AtomicReference<>(null);
    private final AtomicReference<EditorSession> stateListener = new AtomicReference<>(null);

    /**
     * Construct the state, performing initialization needed for pairing.
     *
     * @param context SDK client Android Context.
     * @param state App state.
     * @param sdkKey The SDK key used to initialize the SDK.
     * @param appId The app id.
     * @param appKey The app key used to initialize the SDK.
     * @param settings Session store.
     * @param optionList Options passed by the SDK client.
     * @param sdkCallArgs Properties that may override the pairing option.
     */
    public DevicePairing(final Context context,
                         final SdkContext state,
                         final String sdkKey,
                         final String appId,
                         final String appKey,
                         final SessionStore settings,
                         final ApptimizeOptions optionList,
                         final Properties sdkCallArgs)
    {
        boolean guardActive = GuardFlags.active;
        this.settings = settings;
        this.appKey = appKey;
        this.context = context;
        this.appId = appId;
        this.sdkKey = sdkKey;

        Boolean overrideSDKOption = PropertyUtils.getPairingOverride(sdkCallArgs);
        this.pairingEnabled = overrideSDKOption != null ? overrideSDKOption : optionList.isDevicePairingEnabled();

        if (!this.pairingEnabled || (StorageUtil.isDebuggable(context, state) && optionList.isDeveloperModeDisabled())) {
            return;
        }

        boolean developerMode =
                PropertyUtils.isDeveloperModeSet(sdkCallArgs)
                || StorageUtil.isDebuggable(context, state)
                || PreferenceStore.getInstance().getBoolean(context, strings[1], false)
                || PreferenceStore.getInstance().getBoolean(context, strings[0], false);

        if (developerMode) {
            this.enabled.set(true);
            return;
        }

        refreshPairingCode();
        if (GuardState.level != 0) {
            GuardFlags.active = !guardActive;
        }
    }

    /**
     * Create a DevicePairing object with given preset values. No other initialization is done.
     * @param context SDK client Android Context.
     * @param state App state.
     * @param sdkKey The SDK key used to initialize the SDK.
     * @param appId The app id.
     * @param appKey The app key used to initialize the SDK.
     * @param settings Session store.
     * @param enabled Initial pairing state.
     * @param pairingEnabled Whether device pairing is allowed.
     */
    public DevicePairing(final Context context,
                         final SdkContext state,
                         final String sdkKey,
                         final String appId,
                         final String appKey,
                         final SessionStore settings,
                         final boolean enabled,
                         final boolean pairingEnabled) {
        this.settings = settings;
        this.appKey = appKey;
        this.context = context;
        this.appId = appId;
        this.sdkKey = sdkKey;

        this.enabled.set(enabled);
        this.pairingEnabled = pairingEnabled;
    }

    /** Load the stored pairing code and start the pairing job if none is running. */
    private void refreshPairingCode() {
        this.pairingCode.set(loadStoredCode(context));
        Future<?> currentTask = pendingTask.get();
        if (!enabled.get() && pairingCode.get() != null && appKey != null
                && (currentTask == null || currentTask.isDone())) {
            pendingTask.set(ThreadPools.executor.submit(new PairingJob(this)));
        }
    }

    /**
     * Return true if pairing is enabled or a valid pairing code is stored.
     */
    public boolean isEnabled() {
        return enabled.get() || pairingCode.get() != null;
    }

    /**
     * Wait for the pairing task.
     */
    public boolean awaitEnabled() {
        Future<?> t = pendingTask.get();
        if (t != null) {
            try {
                t.get();
            } catch (InterruptedException ex) {
                Logger.logErrorThrowable(TAG, strings[7], ex);
                Thread.currentThread().interrupt();
                return enabled.get();
            } catch (ExecutionException ex) {
                Logger.logErrorThrowable(TAG, strings[8], ex);
            }
        } else {
            return enabled.get();
        }

        pendingTask.set(null);
        if (enableRequested.get()) {
            enabled.set(true);
            enablePairing(context);
            if (GuardFlags.active) {
                Logger.logError(TAG, strings[9] + pairingCode.get());
            }
        } else {
            Logger.logError(TAG, strings[9] + pairingCode.get());
        }

        return enabled.get();
    }

    /**
     * Returns true if pairing is enabled; false otherwise.
     */
    public boolean isPairingEnabled() {
        return pairingEnabled;
    }

    /**
     * Store the pairing flag.
     */
    public static void enablePairing(Context context) {
        PreferenceStore.getInstance().setBoolean(context, strings[11], true);
        Logger.logDebug(TAG, strings[10]);
    }

    /**
     * Attach the pairing listener if pairing is allowed but not yet active.
     *
     * @param listener the Action listener.
     */
    public void attachCallback(final ActionFactory listener) {
        if (listener == null) {
            return;
        }
        if (pairingEnabled && !enabled.get()) {
            new PairingRequest(context).attach(listener);
            listener.resolve(new PairingListener(this));
        }
    }

    /**
     * Set the state listener, which receives the recording enabled state.
     */
    public void setStateListener(EditorSession stateListener) {
        this.stateListener.set(stateListener);
    }

    final void notifyStateListener() {
        if (this.stateListener.get() != null) {
            this.stateListener.get().setRecordingEnabled(enabled.get() && pairingEnabled);
        }
    }

    /**
     * Generate a new pairing code and store it
     */
    public static String generatePairingCode(Context context) {
        Date expiration = new Date(new Date().getTime() + 60*60*1000);
        SecureRandom random = new SecureRandom();
        String newPairingCode = String.format(strings[5],
                random.nextInt(65535), random.nextInt(65535));
        PreferenceStore.getInstance().setString(context, strings[3], newPairingCode);
        PreferenceStore.getInstance().setDate(context, strings[4], expiration);
        PreferenceStore.getInstance().setBoolean(context, strings[2], false);
        return newPairingCode;
    }

    /** Return the stored pairing code if it exists and is not yet expired. */
    public static String loadStoredCode(Context context) {
        String existingPairingCode = PreferenceStore.getInstance().getString(context, strings[13], null);
        Date expiration = PreferenceStore.getInstance().getDate(context, strings[12], null);
        if (existingPairingCode == null || expiration == null || expiration.before(new Date())) {
            return null;
        }
        return existingPairingCode;
    }

    /** Store a date one hour from now for the stored pairing code, if there is a valid one. */
    public static String renewPairingCode(Context context) {
        String storedPairingCode = loadStoredCode(context);
        if (storedPairingCode == null) {
            return null;
        }
        Date expiration = new Date(new Date().getTime() + 60*60*1000);
        PreferenceStore.getInstance().setDate(context, strings[6], expiration);
        return storedPairingCode;
    }

    public void requestRefresh() {
        refreshPairingCode();
    }

    private static final String[] strings;

    static
    {
        String[] s = new String[14];
        s[0] = decode("");
        s[1] = decode("");
        s[2] = decode("");
        s[3] = decode("");
        s[4] = decode("");
        s[5] = decode("");
        s[6] = decode("");
        s[7] = decode("");
        s[8] = decode("");
        s[9] = decode("");
        s[10] = decode("");
        s[11] = decode("");
        s[12] = decode("");
        s[13] = decode("");
        strings = s;
    }

    /** Reverses the XOR encoding of a string constant. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
