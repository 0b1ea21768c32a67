/*
 * Payload that holds a list of ActionList items taken from its factory and writes them into the
 * JSON object as one serialized value.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ListPayload
    extends ActionPayload
{

    public static PayloadFactory<?> create()
    {
        return new ListPayloadFactory(PayloadTypes.LIST);
    }

    protected ListPayload(PayloadFactory<?> factory)
    {
        super(factory);
        // The items are copied into a new list owned by this payload, so later changes to the list
        // returned by getItems are not seen here.
        items = new ArrayList<>(PayloadFactory.getItems(factory));
    }

    @Override
    protected void writeJson(JSONObject obj) throws JSONException
    {
        obj.put("", ActionList.serialize(items));
    }

    private final List<ActionList> items;
}
