package com.apptimize;

/**
 * A check that must pass before a config is applied; the callback runs when it passes and is cancelled when not.
 */
interface LifecycleCallbacks {
    void check(LoadPriority priority, JsonAction config, LoadOptions options, Task callback);
}
