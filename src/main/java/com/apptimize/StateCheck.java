package com.apptimize;

public interface StateCheck {
    boolean isEnabled();
    boolean isReady();
}
