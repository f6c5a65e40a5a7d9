/*
 * Runs the onboarding welcome screen. init binds the views and fills a non-swipeable pager with
 * one onboarding slide. The slide then drives the flow through the listener callbacks:
 * toggleLoader shows or hides the spinner, and themeSelected moves the pager. The two permission
 * callbacks end onboarding, either by clearing the first-launch flag and opening the home activity
 * class given by flavorSettings, or by opening the permission settings screen.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Views.Adapters.CustomBasicFragmentAdapter;
import com.mellevo.wonderpublish.Views.Fragment.NewOnBoardSlide1;
import com.mellevo.wonderpublish.Views.Fragment.NewOnBoardSlide2;
import com.mellevo.wonderpublish.Views.PrefManager;

public class NewWelcomeActivity extends BaseActivity implements NewOnBoardSlide1.OnFragmentInteractionListener,
        NewOnBoardSlide2.OnFragmentInteractionListener {

    private static final String TAG = NewWelcomeActivity.class.getSimpleName();
    private Toolbar onBoardToolbar;
    private CustomViewPager customViewPager;
    private AVLoadingIndicatorView welcomeLoader;
    private CustomBasicFragmentAdapter onBoardScreenAdapter;
    private NewOnBoardSlide1 onBoardSlide1;
    private NewOnBoardSlide2 onBoardSlide2;

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Paging is switched off so only code can move between slides. The slide is added before the
     * adapter is attached, and the notify call makes the pager pick up the adapter's current
     * contents.
     */
    private void inflateFragments (){
        onBoardSlide2 = new NewOnBoardSlide2();
        customViewPager.setPagingEnabled(false);
        onBoardScreenAdapter.addFragment(onBoardSlide2);
        customViewPager.setAdapter(onBoardScreenAdapter);
        onBoardScreenAdapter.notifyDataSetChanged();
    }

    private void init (){
        customViewPager = findViewById(R.id.welcomeVPager);
        onBoardToolbar = findViewById(R.id.onBoardActionBar);
        welcomeLoader = findViewById(R.id.welcomePageloader);

        // The adapter must exist before inflateFragments runs, since that method adds the slide to
        // it.
        onBoardScreenAdapter = new CustomBasicFragmentAdapter(getSupportFragmentManager());
        inflateFragments();
    }

    private void toggleWelcomeLoader(boolean show){
        if(show){
            welcomeLoader.smoothToShow();
        }else {
            welcomeLoader.smoothToHide();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always closes the welcome screen, whichever slide is showing.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

        // The toolbar is installed only when no action bar exists yet, and the title is set only
        // if installing it succeeded.
        if(getSupportActionBar() == null){
            setSupportActionBar(onBoardToolbar);
            if(getSupportActionBar() != null){
                getSupportActionBar().setTitle(getString(R.string.application_name));
            }
        }

        // Keeps the screen awake and keeps the soft keyboard hidden, without resizing or panning
        // the layout when input appears.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_new_welcome;
    }

    @Override
    public void permissionGranted() {
        PrefManager prefManager = new PrefManager(this);
        prefManager.setFirstTimeLaunch(false);
        Intent intent = new Intent(this, flavorSettings.getLandingScreenClass());
        // CLEAR_TOP and NEW_TASK start the home activity, and finish removes this screen so Back
        // from the home screen does not return to onboarding.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void permissionPermDenied() {
        // On permanent denial the settings screen replaces this one, and finish keeps the welcome
        // screen off the back stack.
        startActivity(new Intent(this, PermissionSettingsActivity.class));
        finish();
    }

    @Override
    public void themeSelected() {
        // Selecting a theme moves the pager to index 1; with paging disabled, this call is the
        // only way the page changes.
        customViewPager.setCurrentItem(1);
    }

    @Override
    public void toggleLoader(boolean isVisible) {
        toggleWelcomeLoader(isVisible);
    }

}
