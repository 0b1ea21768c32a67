package com.apptimize;

/**
 * What a failed URL does to a multi-URL fetch: WARN logs it and goes on, FAIL fails the fetch.
 */
enum FailurePolicy {
    WARN,
    FAIL
}
