/*
 * Like ExtractorCallback, except that the error callback gets only the tag and the message,
 * without a URL.
 */
package com.mellevo.wonderpublish.callbacks;

import java.util.HashMap;

public interface ExtractorListener {
    void onExtractorSuccess(int tag, HashMap<Integer, String> response, String oldUrl);
    void onExtractorError(int tag, String exception);
}
