package com.apptimize;

/**
 * Stand-in for the holder of the native hook libraries (outside code that can't be had): it holds none, so
 * MethodHooks finds no library to install and falls back to running without hooks.
 */
class OreoHooks {
    static String getArm() {
        return "";
    }

    static String getArm64() {
        return "";
    }

    static String getX86() {
        return "";
    }

    static String getX86_64() {
        return "";
    }
}
