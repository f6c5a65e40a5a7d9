/*
 * Shows a notice board screen whose content comes from the activity_wa_noticeboard layout; the
 * code only sets the toolbar title and back navigation.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.mellevo.winners.R;

public class WANoticeboardActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_wa_noticeboard;
    }

    /**
     * Installs the layout's toolbar only when no action bar is set yet, titles it Notice Board and
     * makes its back arrow call onBackPressed. Any exception is only printed.
     */
    private void setupToolbar() {
        try {
            Toolbar toolbar = findViewById(R.id.notitoolbar);
            if (getSupportActionBar() == null) {
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle("Notice Board");
                    toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
                    toolbar.setNavigationOnClickListener(view -> onBackPressed());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
