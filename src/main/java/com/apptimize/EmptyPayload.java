/*
 * Payload kind that carries no data: create() returns a builder tagged EMPTY, and writeJson leaves
 * the object unchanged.
 */
package com.apptimize;

import org.json.JSONObject;

class EmptyPayload
    extends ActionPayload
{

    public static RequestBuilder<?> create()
    {
        return new ExtendedRequestBuilder(PayloadTypes.EMPTY);
    }

    protected EmptyPayload(RequestBuilder<?> builder)
    {
        super(builder);
    }

    @Override
    protected void writeJson(JSONObject object)
    {
    }
}
