/*
 * Holds the settings an app passes at setup. Each field starts at a default and has a plain getter
 * and setter that store values without checks, so a null log level, monitor or device name is kept
 * as given.
 */
package com.apptimize;

/**
 * Options an app gives to {@link Apptimize#setup(android.content.Context, String, ApptimizeOptions)}.
 */
public class ApptimizeOptions {

    /**
     * Constants are declared from most to least verbose, with DISABLED last, so DISABLED has the
     * highest ordinal.
     */
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        DISABLED;

        /**
         * The tag is the constant's own name, e.g. "WARNING" for WARNING.
         */
        String getTag() {
            return name();
        }
    }

    /**
     * Stays WARNING unless the app sets another level.
     */
    private LogLevel logLevel = LogLevel.WARNING;
    private Apptimize.LogMonitor logMonitor;
    private String deviceName;
    /**
     * Pairing starts on, the developer-mode-disabled flag starts false, and explicit enabling
     * starts off.
     */
    private boolean devicePairingEnabled = true;
    private boolean developerModeDisabled = false;
    private boolean explicitEnablingRequired = false;

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public Apptimize.LogMonitor getLogMonitor() {
        return logMonitor;
    }

    public void setLogMonitor(Apptimize.LogMonitor logMonitor) {
        this.logMonitor = logMonitor;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isDevicePairingEnabled() {
        return devicePairingEnabled;
    }

    public void setDevicePairingEnabled(boolean devicePairingEnabled) {
        this.devicePairingEnabled = devicePairingEnabled;
    }

    /**
     * When set, the SDK changes the views only of activities annotated with {@link ApptimizeExplicitlyEnabled}.
     */
    public boolean isExplicitEnablingRequired() {
        return explicitEnablingRequired;
    }

    public void setExplicitEnablingRequired(boolean explicitEnablingRequired) {
        this.explicitEnablingRequired = explicitEnablingRequired;
    }

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }

    public void setDeveloperModeDisabled(boolean developerModeDisabled) {
        this.developerModeDisabled = developerModeDisabled;
    }
}
