/*
 * Payload that carries one int, taken from the builder's limit when it is constructed and written
 * into the JSON object by writeJson.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class IntPayload
    extends ActionPayload
{

    public static LimitFilterBuilder<?> create()
    {
        return new TextFilterBuilder(PayloadTypes.INT);
    }

    protected IntPayload(LimitFilterBuilder<?> builder)
    {
        super(builder);
        // The int is copied here, so later changes to the builder do not change this payload.
        value = LimitFilterBuilder.limitOf(builder);
    }

    @Override
    protected void writeJson(JSONObject object) throws JSONException
    {
        object.put("", value);
    }

    private int value;
}
