package com.apptimize;

import java.util.ArrayList;

/**
 * The one-step path of a tracked object, as the ConfigStore is told of it.
 */
class ObjectActionList extends ArrayList<ActionList> {
    ObjectActionList(ActivityTracker tracker, ActionList segment) {
        // Holds exactly the one segment given.
        add(segment);
    }
}
