/*
 * Reports a generated Uri link, or a failure message if generation fails.
 */
package com.mellevo.wonderpublish.callbacks;

import android.net.Uri;

public interface LinkGenerationListener {
    void onLinkGenerationComplete(Uri link);
    void onLinkGenerationFailure(String exception);
}
