package com.apptimize;

import org.json.JSONObject;

/**
 * Describes a property type that is not one of the plain ones: its name and the values it takes.
 */
interface TypeSpec {
    String getName();

    JSONObject getOptions();
}
