package com.apptimize;

import org.json.JSONObject;

/**
 * The user id hashed into the bucket.
 */
class HashCriterion extends Criterion {
    @Override
    JSONObject toJson() {
        return new JSONObject();
    }
}
