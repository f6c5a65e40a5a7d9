package org.zakariya.stickyheaders;

/**
 * Holds a resource id value used by the sticky headers code.
 */
public final class StickyHeadersResourceIds {
    /**
     * Compile-time constant, so callers inline it and must recompile when it changes.
     */
    public static final int sticky_header_view_field = 2131297585;
}
