/*
 * Receives clicks on a group row, or on a child row within a group, with their positions.
 */
package com.mellevo.wonderpublish.callbacks;

import android.view.View;

public interface ItemClickListener {
    void onGroupClick(View view, int groupPosition);
    void onItemClick(View view, int groupPosition, int childPosition);
}
