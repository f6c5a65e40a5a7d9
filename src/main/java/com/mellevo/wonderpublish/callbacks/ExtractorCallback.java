/*
 * Reports results by id as an integer-keyed string map, or reports an error message, together with
 * the old URL.
 */
package com.mellevo.wonderpublish.callbacks;

import java.util.HashMap;

public interface ExtractorCallback {
    void onExtractorSuccess(int id, HashMap<Integer, String> list, String oldUrl);
    void onExtractorError(int id, String exception, String oldUrl);
}
