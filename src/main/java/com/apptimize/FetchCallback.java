package com.apptimize;

import java.util.Set;

/**
 * Receives the set one URL served, or that it failed.
 */
interface FetchCallback {
    void onLoaded(String url, Set<String> result);

    void onError(String url);
}
