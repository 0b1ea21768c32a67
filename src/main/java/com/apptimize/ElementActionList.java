package com.apptimize;

import java.util.ArrayList;

/**
 * The one-step path of a tracked element, as the ConfigStore is told of it.
 */
class ElementActionList extends ArrayList<ActionList> {
    /**
     * The tracker argument is not used. The list holds just the one segment.
     */
    ElementActionList(ActivityTracker tracker, ActionList segment) {
        add(segment);
    }
}
