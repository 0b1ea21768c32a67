package com.apptimize;

/**
 * A feature flag (instant update or selected winner) that is on for the user.
 */
public class ApptimizeInstantUpdateOrWinnerInfo {
    private final String name;

    /**
     * Package-private, so only the SDK creates these; apps only read the name.
     */
    ApptimizeInstantUpdateOrWinnerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
