/*
 * Builds a four-tab bottom bar (Home, My Courses, Live Classes, Downloads) on a supplied TabLayout
 * and turns tab taps into navigation. Each constructor stores the context, activity and layout,
 * then calls setTabs. setTabs adds and styles the tabs, applies an optional start tab, and only
 * then attaches the listener. On a tap, tabSelection either starts the matching activity or, when
 * a BottomNavigationInterface was passed, hands the tab index to it and starts nothing.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.DownloadVideoActivity;
import com.mellevo.wonderpublish.Views.Activity.LiveVideosActivity;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;

public class BottomNavigation {
    private Context mContext;
    private Activity activity;
    private TabLayout tabLayout;
    /**
     * Tab to select at setup; only 1, 2 and 3 cause an explicit select, and any other value leaves
     * the first tab selected.
     */
    private int selectPosition = 0;

    /**
     * When non-null, taps are reported here instead of starting activities; only the third
     * constructor sets it.
     */
    public BottomNavigationInterface bottomNavigationInterface;

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public BottomNavigation(Context context, Activity activity, TabLayout tabLayout) {
        this.mContext=context;
        this.activity=activity;
        this.tabLayout=tabLayout;

        // Hides the selected-tab underline; the constructor taking a start position does not do
        // this.
        tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        setTabs();
    }

    public BottomNavigation(Context context, Activity activity, TabLayout tabLayout, int selectPosition) {
        this.mContext=context;
        this.activity=activity;
        this.tabLayout=tabLayout;
        this.selectPosition=selectPosition;

        setTabs();
    }

    public BottomNavigation(Context context, Activity activity, TabLayout tabLayout, BottomNavigationInterface bottomNavigationInterface) {
        this.mContext=context;
        this.activity=activity;
        this.tabLayout=tabLayout;
        this.bottomNavigationInterface=bottomNavigationInterface;

        tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        setTabs();
    }

    /**
     * Reaches the label by walking TabLayout's child views, so the tab at this position must
     * already be added. The label gets a colour selector and the Rubik-Medium font, which is
     * loaded from assets on every call.
     */
    private void setTabTextBold(int position) {
        // The tab's label is the second child of the tab view
        TextView tabText = (TextView) ((LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(position))
                .getChildAt(1);
        tabText.setTextColor(mContext.getResources().getColorStateList(R.color.text_color_selector));
        Typeface tf = Typeface.createFromAsset(this.mContext.getResources().getAssets(), "fonts/Rubik-Medium.ttf");
        tabText.setTypeface(tf);
    }

    private void setTabs() {
        // Each tab is added before its label is styled, because setTabTextBold finds the tab's
        // view by index. TabLayout selects the first tab added on its own, which is why position 0
        // needs no select() below.
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_bottom_home));
        tabLayout.getTabAt(0).setText("Home");
        setTabTextBold(0);

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_bottom_mycourses));
        tabLayout.getTabAt(1).setText("My Courses");
        setTabTextBold(1);

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_bottom_live_class));
        tabLayout.getTabAt(2).setText("Live Classes");
        setTabTextBold(2);

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_bottom_download));
        tabLayout.getTabAt(3).setText("Downloads");
        setTabTextBold(3);

        // Selecting here, before the listener is attached, moves the highlight without triggering
        // any navigation.
        if (selectPosition != 0){
            if(selectPosition == 1){
                tabLayout.getTabAt(1).select();
            }else if(selectPosition == 2){
                tabLayout.getTabAt(2).select();
            }else if(selectPosition == 3){
                tabLayout.getTabAt(3).select();
            }
        }

        // A new selection and a tap on the already selected tab lead to the same navigation, so
        // tapping the current tab still navigates or calls the interface.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabSelection(false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                tabSelection(true);
            }
        });
    }

    /**
     * Branches on the TabLayout's current selected position, not on the tab given to the listener.
     * For example, a tap on Live Classes gives position 2 and starts LiveVideosActivity, or calls
     * callExitPopup(2) when an interface is set.
     */
    private void tabSelection(boolean selection){
        if(tabLayout.getSelectedTabPosition()==0){
            if (bottomNavigationInterface == null) {
                Intent intent = new Intent(mContext, WAHomeScreenActivity.class);
                intent.putExtra("context", "navigate_to_home");
                activity.startActivity(intent);
            }else{
                bottomNavigationInterface.callExitPopup(0);
            }

        }else if(tabLayout.getSelectedTabPosition()==1){
            if (bottomNavigationInterface == null) {
                Intent i=new Intent(mContext,WAHomeScreenActivity.class);
                // NEW_TASK with CLEAR_TOP reuses an existing WAHomeScreenActivity in the task,
                // finishing the activities above it; the home then shows its My Courses page.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("context", "navigate_to_my_courses");
                activity.startActivity(i);
            }else{
                bottomNavigationInterface.callExitPopup(1);
            }

        }else if(tabLayout.getSelectedTabPosition()==2){
            if (bottomNavigationInterface == null) {
                Intent intent=new Intent(mContext, LiveVideosActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }else{
                bottomNavigationInterface.callExitPopup(2);
            }

        }else if(tabLayout.getSelectedTabPosition()==3){
            if (bottomNavigationInterface == null) {
                Intent intent=new Intent(mContext, DownloadVideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }else{
                bottomNavigationInterface.callExitPopup(3);
            }
        }
    }

    /**
     * Lets a host screen take over tab taps; position is the selected tab's index, 0 to 3, and the
     * implementer decides whether and where to navigate.
     */
    public interface BottomNavigationInterface {
        void callExitPopup(int position);
    }
}
