/*
 * Shows a previous papers screen whose content comes from the activity_wa_previous_papers layout;
 * the code only sets the toolbar title and back navigation.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.mellevo.winners.R;

public class WAPreviousPapersActvity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_wa_previous_papers;
    }

    /**
     * Installs the layout's toolbar only when no action bar is set yet, titles it Previous Papers
     * and makes its back arrow call onBackPressed. Any exception is only printed.
     */
    private void setupToolbar() {
        try {
            Toolbar toolbar = findViewById(R.id.notitoolbar);
            if (getSupportActionBar() == null) {
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle("Previous Papers");
                    toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
                    toolbar.setNavigationOnClickListener(view -> onBackPressed());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
