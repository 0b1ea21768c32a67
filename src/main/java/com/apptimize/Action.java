/*
 * Holds one visual change as a name, a type and a value, and moves it to and from JSON. fromJson
 * picks the class by the optional trigger field: "click" gives a ClickCondition, "route" a
 * RouteCondition, and any other or missing trigger a UriRequest that also gets the optional
 * format. toJson writes the trigger back by checking the runtime class.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a visual change does at its path: by default it gives the property {@code name} the value {@code value};
 * {@link ClickCondition} and {@link RouteCondition} are the triggers a change can carry.
 */
public class Action {
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private static final String TRIGGER = "trigger";
    private static final String FORMAT = "format";
    private static final String CLICK = "click";
    private static final String ROUTE = "route";

    private final String name;
    private final String type;
    private final Object value;

    Action(String name, String type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    static Action fromJson(JSONObject json) throws JSONException {
        String name = json.getString(NAME);
        String type = json.getString(TYPE);
        // opt leaves the value null when the key is absent, so a change may carry no value at all.
        Object value = json.opt(VALUE);
        // A missing trigger becomes null, which equals neither constant and so falls through to
        // the default case.
        String trigger = json.optString(TRIGGER, null);
        if (CLICK.equals(trigger)) {
            return new ClickCondition(name, type, value);
        }
        if (ROUTE.equals(trigger)) {
            return new RouteCondition(name, type, value);
        }
        return new UriRequest(name, type, value, json.optString(FORMAT, null));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, name);
        json.put(TYPE, type);
        json.put(VALUE, value);
        // The instanceof checks restore the trigger string fromJson read, so a ClickCondition
        // serializes with trigger "click".
        if (this instanceof ClickCondition) {
            json.put(TRIGGER, CLICK);
        } else if (this instanceof RouteCondition) {
            json.put(TRIGGER, ROUTE);
        }
        return json;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + '=' + value;
    }
}
