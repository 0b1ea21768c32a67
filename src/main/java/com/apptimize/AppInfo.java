/*
 * Reads the app's version name and code from the package manager once, at construction.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's version, as its package declares it.
 */
class AppInfo {
    private static final String LOG_TAG = AppInfo.class.getSimpleName();

    private final String versionName;
    private final int versionCode;

    AppInfo(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logWarning(LOG_TAG, context.getPackageName());
        }
        // If the package lookup fails, the name is null and the code is 0.
        this.versionName = info != null ? info.versionName : null;
        // getLongVersionCode is cast to int, keeping only the low 32 bits of the long code.
        this.versionCode = info != null ? (int) info.getLongVersionCode() : 0;
    }

    String getVersionName() {
        return versionName;
    }

    int getVersionCode() {
        return versionCode;
    }
}
