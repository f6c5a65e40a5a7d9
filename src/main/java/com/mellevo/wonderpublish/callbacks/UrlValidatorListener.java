/*
 * Receives URLs keyed by integer together with the final list of resource ids.
 */
package com.mellevo.wonderpublish.callbacks;

import java.util.HashMap;
import java.util.List;

public interface UrlValidatorListener {
    void onUrlValidatorResponse(HashMap<Integer, String> responseUrls, List<Integer> finalResIds);
}
