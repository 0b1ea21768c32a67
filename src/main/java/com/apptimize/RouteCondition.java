package com.apptimize;

/**
 * A trigger of a visual change that fires when its view starts or stops being shown ({@link #getType()});
 * {@link #getAction()} names the event it records.
 */
class RouteCondition extends Action {
    RouteCondition(String name, String type, Object value) {
        super(name, type, value);
    }

    /**
     * The event name is whatever getName returns; no separate field holds it.
     */
    String getAction() {
        return getName();
    }
}
