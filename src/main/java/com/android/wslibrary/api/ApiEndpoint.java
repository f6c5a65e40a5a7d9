package com.android.wslibrary.api;

/**
 * One server endpoint: its id, its URL and the query keys it requires and accepts.
 */
public class ApiEndpoint {

    private final Integer id;
    private final String url;
    private final String[] requiredKeys;
    private final String[] optionalKeys;

    public ApiEndpoint(Integer id, String url, String[] requiredKeys, String[] optionalKeys) {
        this.id = id;
        this.url = url;
        this.requiredKeys = requiredKeys;
        this.optionalKeys = optionalKeys;
    }

    public String getUrl() {
        return url;
    }

    public String[] getRequiredKeys() {
        return requiredKeys;
    }

    public String[] getOptionalKeys() {
        return optionalKeys;
    }
}
