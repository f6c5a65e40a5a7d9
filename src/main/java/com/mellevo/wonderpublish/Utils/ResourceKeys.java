package com.mellevo.wonderpublish.Utils;

/**
 * Intent extra keys under which a resource is handed to the screen that opens it; the readers take
 * them as "resId", "resLink" and "resName".
 */
public class ResourceKeys {
    public static final String RESOURCE_ID = "resId";
    public static final String RESOURCE_LINK = "resLink";
    public static final String RESOURCE_NAME = "resName";
}
