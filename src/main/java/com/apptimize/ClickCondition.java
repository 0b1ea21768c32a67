package com.apptimize;

/**
 * A trigger of a visual change that fires when its view is clicked.
 */
class ClickCondition extends Action {
    /**
     * Adds nothing to Action; only the type sets it apart as a click trigger.
     */
    ClickCondition(String name, String type, Object value) {
        super(name, type, value);
    }
}
