package com.mellevo.wonderpublish.Views;

/**
 * Status codes the app's components pass to each other with a result.
 */
public interface WonderComponentMessagingInterface {

    /** A result that failed although a request came back (no HTTP success code). */
    Integer RESULT_STATUS_FAILED = 0;
}
