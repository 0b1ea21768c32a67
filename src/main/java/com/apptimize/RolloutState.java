package com.apptimize;

/**
 * Hook-rollout states: the value kept on the device and the share of devices a bucket puts in the state.
 */
enum RolloutState {
    /**
     * -1 keeps UNSET apart from the stored values 0 to 4; UNSET, DEFAULT and INACTIVE place no
     * devices.
     */
    UNSET(-1, 0.0),
    DEFAULT(0, 0.0),
    INACTIVE(1, 0.0),
    ACTIVE(2, 1.0),
    RUNNING(3, 0.5),
    PAUSED(4, 0.5);

    private final int value;
    private final double fraction;

    RolloutState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
