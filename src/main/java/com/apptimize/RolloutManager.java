/*
 * Chooses one process-wide rollout state and answers queries about it through static methods.
 * initialize must run first: it stores the caller's initial state and loads a cached state from a
 * configuration override or a state file. It then picks the final state from the cache, the
 * StateCheck flags or a device-id bucket. Until initialize runs, the query methods see UNSET.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class RolloutManager {
    private static RolloutState currentState = RolloutState.UNSET;
    private static RolloutState cachedState = RolloutState.UNSET;

    public static void initialize(Context context, RolloutState initialState, String deviceId, StateCheck stateCheck) {
        currentState = initialState;

        loadState(context);

        UUID deviceUuid;
        try {
            deviceUuid = UUID.fromString(deviceId);
        } catch (Exception ex) {
            // A device id that is not a UUID ends initialization here, leaving currentState as the
            // initial state with no DEFAULT fallback and no log.
            return;
        }

        // When ready, a cached state wins, then ACTIVE if enabled, otherwise the initial state.
        if (stateCheck.isReady()) {
            if (cachedState != RolloutState.UNSET) currentState = cachedState;
            else if (stateCheck.isEnabled()) currentState = RolloutState.ACTIVE;
            else currentState = initialState;
        } else {
            // When not ready, the cached state comes first, then a non-UNSET initial state, then
            // bucketing by device id.
            if (cachedState != RolloutState.UNSET) currentState = cachedState;
            else if (currentState != RolloutState.UNSET) currentState = currentState;
            else if (stateCheck.isEnabled()) {
                // When enabled, the ACTIVE fraction picks ACTIVE or INACTIVE, and ACTIVE is raised
                // to RUNNING if the id also falls under the RUNNING fraction.
                if (isUserInRollout(deviceUuid, RolloutState.ACTIVE)) currentState = RolloutState.ACTIVE;
                else currentState = RolloutState.INACTIVE;
                if (currentState == RolloutState.ACTIVE && isUserInRollout(deviceUuid, RolloutState.RUNNING)) {
                    currentState = RolloutState.RUNNING;
                }
            } else {
                // When disabled, PAUSED is tested before RUNNING, and an id under neither fraction
                // stays UNSET.
                if (isUserInRollout(deviceUuid, RolloutState.PAUSED)) currentState = RolloutState.PAUSED;
                else if (isUserInRollout(deviceUuid, RolloutState.RUNNING)) currentState = RolloutState.RUNNING;
            }
        }

        // Makes sure a completed run never leaves UNSET behind.
        if (currentState == RolloutState.UNSET) currentState = RolloutState.DEFAULT;

        Logger.logDebugLocal(logTag, stringTable[0] + currentState.getValue());
    }

    public static int getStateValue() {
        return currentState.getValue();
    }

    /**
     * RUNNING counts as active as well as ACTIVE.
     */
    public static boolean isActive() {
        return (currentState == RolloutState.ACTIVE) || (currentState == RolloutState.RUNNING);
    }

    public static boolean isPaused() {
        return (currentState == RolloutState.PAUSED);
    }

    public static boolean isRunning() {
        return (currentState == RolloutState.RUNNING);
    }

    private static boolean isUserInRollout(UUID deviceId, RolloutState state) {
        // A cached state equal to the one asked about counts as membership without hashing.
        if (cachedState == state) {
            return true;
        }

        double stateFraction = state.getFraction();
        // Keeps the low 28 bits of the UUID and divides by 0x0fffffff to get a fraction in [0, 1];
        // for example, bits 0x08000000 give about 0.5, which falls inside any state whose fraction
        // exceeds 0.5.
        long digestBits = deviceId.getLeastSignificantBits() & 0x000000000fffffffL;
        double deviceIdFraction = (double)digestBits / 268435455.0;
        return deviceIdFraction < stateFraction;
    }

    private static void loadState(Context context) {
        // A configured override replaces the file read entirely.
        if (Config.override != RolloutState.UNSET) {
            cachedState = Config.override;
            Logger.logDebugLocal(logTag, stringTable[4] + cachedState.getValue());
        } else {
            cachedState = RolloutState.UNSET;
            // Starting from UNSET's value means a missing or unparseable file maps back to UNSET.
            long newStateValue = cachedState.getValue();

            String state = DeviceIdentity.readText(new File(stringTable[5], stringTable[2]));
            if (state != null) {
                try {
                    newStateValue = Long.parseLong(state);
                } catch (Exception err) {
                    Logger.logDebugLocalThrowable(logTag, stringTable[1] + state, err);
                }
            }

            // Linear search for the enum constant with that numeric value; no match leaves
            // cachedState UNSET.
            for(RolloutState nextState : RolloutState.values())
                if (nextState.getValue() == newStateValue) {
                    cachedState = nextState;
                    break;
                }

            // Logged only when a state file was actually read.
            if (state != null) {
                Logger.logDebugLocal(logTag, stringTable[3] + cachedState.getValue());
            }
        }
    }

    // Decodes a string stored in XOR-encoded form.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 77; break;
                case 1: key = 43; break;
                case 2: key = 41; break;
                case 3: key = 43; break;
                default: key = 51; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String logTag = RolloutManager.class.getSimpleName();
    /**
     * Holds the log prefixes and the state file's parent path and name, decoded once at class
     * load.
     */
    private static final String[] stringTable = {
        /*  0 */ decode(""),
        /*  1 */ decode(""),
        /*  2 */ decode(""),
        /*  3 */ decode(""),
        /*  4 */ decode(""),
        /*  5 */ decode(""),
    };
}
