package com.android.wslibrary.models;

/**
 * A notes resource of a chapter.
 */
public class WonderNotes extends WonderLinkBase {

    public WonderNotes(String id, String chapId, String resType, String ref, String rescName, String description) {
        super(id, chapId, resType, ref, rescName, description);
    }
}
