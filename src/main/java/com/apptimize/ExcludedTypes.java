/*
 * A string set that starts out holding the fully qualified name of PollingThread.
 */
package com.apptimize;

import java.util.HashSet;

final class ExcludedTypes extends HashSet<String> {
    ExcludedTypes() {
        add(PollingThread.class.getName());
    }
}
