package com.android.wslibrary.constants;

/**
 * Formats of a resource id inside the comma-delimited lists the app keeps, e.g. the used (seen)
 * resources ",12,34,". Matching ",%s," finds whole ids only, so "12" does not match inside "112".
 */
public final class ResourceKeys {

    public static final String USED_RES_FORMAT = ",%s,";
    public static final String UPDATED_OR_NEW_RES_FORMAT = ",%s,";

    private ResourceKeys() {
    }
}
