/*
 * Describes a property's type to the editor as a JSON object holding a name and, for types built
 * from a TypeSpec, that spec's options table. The five fixed types have no options, so their JSON
 * carries only the name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type of a property as the editor shows it; some types carry a table of the values they take.
 */
class PropertyType {
    private static final String NAME = "name";
    private static final String OPTIONS = "options";

    static final PropertyType CHARS = new PropertyType("chars", null);
    static final PropertyType COLOR = new PropertyType("color", null);
    static final PropertyType FLOAT = new PropertyType("float", null);
    static final PropertyType INTEGER = new PropertyType("integer", null);
    static final PropertyType BOOLEAN = new PropertyType("boolean", null);

    private final String name;
    private final JSONObject options;

    private PropertyType(String name, JSONObject options) {
        this.name = name;
        this.options = options;
    }

    static PropertyType of(TypeSpec spec) {
        return new PropertyType(spec.getName(), spec.getOptions());
    }

    String getName() {
        return name;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(NAME, name);
        // When options is null the key is left out entirely, not written as JSON null.
        if (options != null) {
            json.put(OPTIONS, options);
        }
        return json;
    }
}
