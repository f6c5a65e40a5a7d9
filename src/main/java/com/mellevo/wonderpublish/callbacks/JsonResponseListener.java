/*
 * Delivers a JSON response together with the integer tag of its request.
 */
package com.mellevo.wonderpublish.callbacks;

import org.json.JSONObject;

public interface JsonResponseListener {
    void onResponse(int tag, JSONObject response);
}
