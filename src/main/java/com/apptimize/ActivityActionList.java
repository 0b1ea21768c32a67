package com.apptimize;

import java.util.ArrayList;

/**
 * The one-step path of a tracked activity, as the ConfigStore is told of it.
 */
class ActivityActionList extends ArrayList<ActionList> {
    ActivityActionList(ActivityTracker tracker, ActionList segment) {
        // The path starts with only the given segment.
        add(segment);
    }
}
