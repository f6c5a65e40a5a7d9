/*
 * Hosts a single downloaded-videos fragment in a non-swipeable view pager and uses the toolbar's
 * title text view as a two-state Select/Delete button. The fragment calls back through the
 * listener methods to switch that label, and the click handler reads the label text to decide
 * whether to start selection or delete. A bottom navigation bar is built with tab index 3, and
 * that tab is selected again on later resumes.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Adapters.CustomFragmentAdapter;
import com.mellevo.wonderpublish.Views.Fragment.DownloadedVideoFragment;

public class DownloadVideoActivity extends BaseActivity implements DownloadedVideoFragment.OnFragmentInteractionListener  {
    private CustomFragmentAdapter fragmentAdapter;
    private DownloadedVideoFragment downloadedVideoFragment;
    private CustomViewPager fragmentViewPager;
    private Toolbar mToolbar;
    private Context mContext;
    private TextView notificationTitleText;
    private BottomNavigation bottomNavigation;
    /**
     * Starts false, so the first onResume only sets it; tab re-selection runs from the second
     * resume onward.
     */
    private boolean isFirstTimeOnResume;

    /**
     * The toolbar is installed only when no action bar exists yet; if one is already present,
     * neither it nor its settings are touched.
     */
    private void setUpActionBar() {
        mToolbar = findViewById(R.id.downloadsWA);
        if (getSupportActionBar() == null) {
            setSupportActionBar(mToolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("Downloads");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(com.razorpay.R.drawable.abc_ic_ab_back_material);
            }
        }
    }

    @Override
    public void changeSelectionState(boolean state) {

        if (!state) {
            notificationTitleText.setText("Select");
            notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,android.R.drawable.checkbox_on_background),null,null,null);
        } else {
            notificationTitleText.setText("Delete");
            notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,R.drawable.ic_delete_res_black), null, null, null);
        }
    }

    @Override
    public void changeToNormalSelection() {
        notificationTitleText.setText("Select");
        notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,android.R.drawable.checkbox_off_background),null,null,null);
    }

    @Override
    public CustomSnackBar getCustomSnackBar() {
        return customSnackBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        notificationTitleText = findViewById(R.id.notifTitleText);
        setUpActionBar();
        fragmentViewPager = findViewById(R.id.waHomeViewPager);

        fragmentAdapter = new CustomFragmentAdapter(getSupportFragmentManager());
        downloadedVideoFragment = new DownloadedVideoFragment();

        fragmentAdapter.addFragment(downloadedVideoFragment, "Downloads");
        // Only one page is added, so swiping is turned off and the pager always shows the
        // downloads fragment.
        fragmentViewPager.setPagingEnabled(false);
        fragmentViewPager.setAdapter(fragmentAdapter);

        if (downloadedVideoFragment != null) {
            notificationTitleText.setVisibility(View.VISIBLE);
            // The label starts empty with no icon when there are no downloads; otherwise it starts
            // as an unchecked "Select".
            if (downloadedVideoFragment.isNoDownloadAvailable()) {
                notificationTitleText.setText("");
                notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            else {
                notificationTitleText.setText("Select");
                notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,android.R.drawable.checkbox_off_background), null, null, null);
            }

            // checkForNewDownload runs 100 ms later on the main thread instead of inline, so it
            // happens after onCreate has returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    downloadedVideoFragment.checkForNewDownload();
                }
            }, 100);

        }

        // The branch is chosen by substring match on the label. An empty label, as set when the
        // list is empty, matches neither branch, so taps then do nothing.
        notificationTitleText.setOnClickListener(v -> {
            if (notificationTitleText.getText().toString().contains("Select")) {
                if (downloadedVideoFragment != null) {
                    // The icon flips against the fragment's current selection state before
                    // selection is enabled, e.g. true shows an unchecked box.
                    if (downloadedVideoFragment.getSelectionState()) {
                        notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,android.R.drawable.checkbox_off_background), null, null, null);
                    } else {
                        notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this,android.R.drawable.checkbox_on_background), null, null, null);
                    }
                    downloadedVideoFragment.enableSelection(true);
                }
            } else if (notificationTitleText.getText().toString().contains("Delete")) {
                if (downloadedVideoFragment != null) {
                    downloadedVideoFragment.deleteVideos();
                }
                else {
                    customSnackBar.show("Error while deleting videos",-1);
                }
            }
        });

        try {
            // Tab index 3 here must match the getTabAt(3) lookup in onResume. If construction
            // throws, the failure is only logged and bottomNavigation stays null.
            bottomNavigation = new BottomNavigation(mContext,DownloadVideoActivity.this,(TabLayout) findViewById(R.id.bottom_navigation_tabLayout),3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_download_video;
    }

    @Override
    public void onEmptyVideoList() {
        notificationTitleText.setText("");
        notificationTitleText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFirstTimeOnResume)
        {
            // If bottomNavigation was never built, the null dereference below is caught here and
            // only logged.
            try {
                if (bottomNavigation.getTabLayout() != null) {
                    // The tab is selected only when it is not already selected.
                    TabLayout.Tab tab = bottomNavigation.getTabLayout().getTabAt(3);
                    if (!tab.isSelected()) {
                        tab.select();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            isFirstTimeOnResume = true;
        }
    }
}
