/*
 * Stand-in for the Facebook SDK's Graph response (a sign-in service, not rebuilt here): the
 * profile answered, or the error.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;
    private final String error;

    GraphResponse(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }
}
