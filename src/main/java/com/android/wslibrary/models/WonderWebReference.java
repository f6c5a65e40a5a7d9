package com.android.wslibrary.models;

/**
 * A web link resource of a chapter.
 */
public class WonderWebReference extends WonderLinkBase {

    public WonderWebReference(String id, String chapId, String resType, String ref, String rescName) {
        super(id, chapId, resType, ref, rescName);
    }
}
