package com.mellevo.wonderpublish.Utils;

/**
 * Whether the shop list is currently narrowed by the category filter. Process-wide: the home
 * screen clears it when the filter is reset.
 */
public class ShopFilterState {

    public static boolean isFilterApplied = false;

    private ShopFilterState() {
    }
}
