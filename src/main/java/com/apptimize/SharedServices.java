package com.apptimize;

/**
 * Static access to the services of the running SDK.
 */
final class SharedServices {
    /**
     * Null until install; volatile so every thread sees the latest context.
     */
    private static volatile SdkContext services;

    private SharedServices() {
    }

    static void install(SdkContext context) {
        services = context;
    }

    static SdkContext get() {
        return services;
    }
}
