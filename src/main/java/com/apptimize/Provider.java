package com.apptimize;

import java.util.concurrent.Executor;

/**
 * Gives the executor the public getters run their work on.
 */
interface Provider {
    Executor getExecutor();
}
