/*
 * Hosts a non-swipeable pager of course-selection fragments and serves as their shared callback.
 * It holds the chosen level and syllabus, the list shown on the detail page, and the running
 * added/removed course deltas. The pager has an optional level page, added only when the library
 * database has no saved level, followed by the main categories page and the detail page. Their
 * positions are recorded in the *_SCREEN fields during setup. Fragments drive the flow through
 * showCategoriesMainScreen, updateLists, showCourseDetailScreen and the add/remove callbacks,
 * while CoursesDataManager supplies the loaded grade lists. Leaving through back or done returns
 * the deltas as JSON strings, and is refused while no course is selected.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.android.wslibrary.Mellevo;
import com.google.android.material.snackbar.Snackbar;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CoursesDataManager;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Views.Adapters.CustomBasicFragmentAdapter;
import com.mellevo.wonderpublish.Views.Fragment.CategoriesDetailFragment;
import com.mellevo.wonderpublish.Views.Fragment.CategoriesMainFragment;
import com.mellevo.wonderpublish.Views.Fragment.LevelSelectionFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseSelectionActivity extends BaseActivity implements
        LevelSelectionFragment.OnFragmentInteractionListener,
        CategoriesDetailFragment.OnFragmentInteractionListener,
        CategoriesMainFragment.OnFragmentInteractionListener {

    private final static String TAG = "CourseSelection";

    private CustomViewPager courseVPager;
    private Toolbar courseSelectionToolbar;
    private String level = "", syllabus = "";
    /**
     * These arrays hold net changes since the screen opened, matched by gradeId. A course added
     * and then removed, or removed and then added, cancels out rather than appearing in both
     * arrays.
     */
    private JSONArray addedCourses, removedCourses;
    private AVLoadingIndicatorView courseLoader;
    private List<JSONObject> detailCoursesList;
    /**
     * Counts the pages added so far. setupFragments uses it to assign each page's index to its
     * *_SCREEN field, and a field stays -1 when its page is not added.
     */
    private int TOTAL_SCREENS = 0;
    /**
     * isProcessing is true between showLoader and hideLoader and blocks leaving from the main
     * page. isDetailPageChanged records an add or remove made on the detail page so the main page
     * is refreshed when going back to it.
     */
    private boolean isProcessing = false, isDetailPageChanged = false;
    private int LEVEL_SELECTION_SCREEN = -1, MAIN_COURSE_SCREEN = -1, DETAIL_COURSE_SCREEN= -1;

    private CoursesDataManager coursesDataManager;
    private CustomBasicFragmentAdapter customFragmentPagerAdapter;
    private LinearLayout emptyResultLayout;
    private TextView errorMsgTxt, retryTxt;
    private View disableLayout;

    private LevelSelectionFragment levelSelectionFragment;
    private CategoriesDetailFragment categoriesDetailFragment;
    private CategoriesMainFragment categoriesMainFragment;

    /*****************************************************************************************************************
     ********************************  Initialization Functions  *****************************************************
     *****************************************************************************************************************/

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_course_selection;
    }

    /**
     * Creates the empty lists and the data manager, which shares the inherited customSnackBar. The
     * action bar is configured only if none is set yet. If setting the toolbar still leaves it
     * null, the method returns before setupFragments runs.
     */
    public void init() {
        detailCoursesList = new ArrayList<>();
        addedCourses = new JSONArray();
        removedCourses = new JSONArray();

        courseVPager = findViewById(R.id.courseVPager);
        courseLoader = findViewById(R.id.courseLoader);
        disableLayout = findViewById(R.id.viewDisableLayout);
        courseSelectionToolbar = findViewById(R.id.courseSelectionToolbar);
        emptyResultLayout = findViewById(R.id.emptyResultLayout);
        errorMsgTxt = findViewById(R.id.errorMsgTxt);
        retryTxt = findViewById(R.id.retryTxt);

        customFragmentPagerAdapter = new CustomBasicFragmentAdapter(getSupportFragmentManager());
        coursesDataManager = new CoursesDataManager(this, customSnackBar);

        if (getSupportActionBar() == null) {
            setSupportActionBar(courseSelectionToolbar);

            if (getSupportActionBar() == null) {
                return;
            }
            getSupportActionBar().setTitle("Choose Your Course");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(com.razorpay.R.drawable.abc_ic_ab_back_material);
        }
        setupFragments();
    }

    private void setupFragments() {

        categoriesMainFragment = new CategoriesMainFragment();
        categoriesDetailFragment = new CategoriesDetailFragment();

        // With swiping disabled, page changes happen only from code in this activity.
        courseVPager.setPagingEnabled(false);

        // Without a stored level, the level page goes first. Otherwise the stored level is reused
        // and the main fragment is told to refresh its list. For example, with no stored level the
        // indices become level 0, main 1 and detail 2; with a stored level they become main 0 and
        // detail 1.
        if (Mellevo.getInstance().getLibraryDb().getUserSelectedLevel().isEmpty()) {
            levelSelectionFragment = new LevelSelectionFragment();
            customFragmentPagerAdapter.addFragment(levelSelectionFragment);
            LEVEL_SELECTION_SCREEN = TOTAL_SCREENS;
            TOTAL_SCREENS++;
        } else {
            level = Mellevo.getInstance().getLibraryDb().getUserSelectedLevel();
            categoriesMainFragment.setForceUpdateList();
        }
        customFragmentPagerAdapter.addFragment(categoriesMainFragment);
        MAIN_COURSE_SCREEN = TOTAL_SCREENS;
        TOTAL_SCREENS++;
        customFragmentPagerAdapter.addFragment(categoriesDetailFragment);
        DETAIL_COURSE_SCREEN = TOTAL_SCREENS;
        courseVPager.setAdapter(customFragmentPagerAdapter);
        customFragmentPagerAdapter.notifyDataSetChanged();

        // The title shows the syllabus only on the detail page and only once a syllabus has been
        // chosen. Any other page, or an empty syllabus, resets it to the default title.
        courseVPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                if (i == DETAIL_COURSE_SCREEN && getSupportActionBar() != null && !syllabus.isEmpty()) {
                    getSupportActionBar().setTitle(syllabus);
                } else if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle("Choose Your Course");
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow follows the same rules as the system back button.
        fragmentBackNavigation();
        return false;
    }

    /**
     * Back from the detail page returns to the main page, refreshing it first if courses changed
     * there. Back from the main page finishes with the change result, but only when no load is
     * running and at least one course is selected. Back from any other page, which is the level
     * page, applies the same selection rule and then runs the default back handling.
     */
    private void fragmentBackNavigation() {
        if (courseVPager.getCurrentItem() == DETAIL_COURSE_SCREEN) {
            if (isDetailPageChanged) {
                isDetailPageChanged = false;
                categoriesMainFragment.updateUI();
            }
            courseVPager.setCurrentItem(MAIN_COURSE_SCREEN);
        } else if (courseVPager.getCurrentItem() == MAIN_COURSE_SCREEN){
            if (isProcessing) {
                customSnackBar.show("Please wait...", Snackbar.LENGTH_SHORT);
            } else if (!Mellevo.getInstance().getLibraryDb().getUserSelectedCourse().isEmpty()) {
                final Intent intent = new Intent();
                Bundle b = new Bundle();
                // The extras and RESULT_OK are set only when something actually changed. With no
                // net changes, the activity finishes without setting a result here.
                if (addedCourses.length() > 0) {
                    b.putString("addedCourses", addedCourses.toString());
                }
                if (removedCourses.length() > 0) {
                    b.putString("removedCourses", removedCourses.toString());
                }
                if (b.containsKey("addedCourses") || b.containsKey("removedCourses")) {
                    intent.putExtras(b);
                    setResult(RESULT_OK, intent);
                }
                finish();
            } else {
                customSnackBar.showWithAction("Please select at least one course", "OK", Snackbar.LENGTH_INDEFINITE, () -> customSnackBar.dismiss());
            }
        } else {
            if (!Mellevo.getInstance().getLibraryDb().getUserSelectedCourse().isEmpty()) {
                final Intent intent = new Intent();
                Bundle b = new Bundle();
                if (addedCourses.length() > 0) {
                    b.putString("addedCourses", addedCourses.toString());
                }
                if (removedCourses.length() > 0) {
                    b.putString("removedCourses", removedCourses.toString());
                }
                if (b.containsKey("addedCourses") || b.containsKey("removedCourses")) {
                    intent.putExtras(b);
                    setResult(RESULT_OK, intent);
                }
                super.onBackPressed();
            } else {
                customSnackBar.showWithAction("Please select at least one course", "OK", Snackbar.LENGTH_INDEFINITE, () -> customSnackBar.dismiss());
            }
        }
    }

    @Override
    public void onBackPressed() {
        fragmentBackNavigation();
    }

    /**
     * The overlay's visibility is the inverse of status: true hides it and false shows it.
     */
    private void recyclerViewsSetEnabled(boolean status) {
        disableLayout.setVisibility(status ? View.GONE : View.VISIBLE);
    }

    /*****************************************************************************************************************
     ********************************  Interface Functions Override  *************************************************
     *****************************************************************************************************************/

    @Override
    public CustomSnackBar getCustomSnackBar() {
        return customSnackBar;
    }

    /**
     * showLoader and hideLoader flip isProcessing, the overlay and the loader together. Fragments
     * reach them through the listener interfaces, and updateLists calls them around each load.
     */
    @Override
    public void showLoader() {
        isProcessing = true;
        recyclerViewsSetEnabled(false);
        courseLoader.smoothToShow();
    }

    @Override
    public void hideLoader() {
        isProcessing = false;
        recyclerViewsSetEnabled(true);
        courseLoader.smoothToHide();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void setUserSelectedLevel(String level) {
        this.level = level;
        Mellevo.getInstance().getLibraryDb().setUserSelectedLevel(level);
    }

    @Override
    public void showCourseDetailScreen(String syllabus, List<JSONObject> detailCoursesList) {
        // The given elements are copied into the activity's own list, so getCourseDetailListItems
        // always returns the same list object. The syllabus is set before the pager moves to
        // index 2.
        this.detailCoursesList.clear();
        this.detailCoursesList.addAll(detailCoursesList);
        this.syllabus = syllabus;
        courseVPager.setCurrentItem(2, true);
    }

    /**
     * Callback for updateLists. listUpdated is called after a successful load and listUpdateFailed
     * after a failed one.
     */
    public interface ListUpdateListener {

        void listUpdated();;
        void listUpdateFailed();
    }

    @Override
    public void updateLists(ListUpdateListener listener) {
        showLoader();
        coursesDataManager.load(level, 3, new CoursesDataManager.LoadCallback() {
            @Override
            public void onSuccess() {
                emptyResultLayout.setVisibility(View.GONE);
                hideLoader();
                listener.listUpdated();
            }

            @Override
            public void onFailed() {
                listener.listUpdateFailed();
                hideLoader();
                errorMsgTxt.setText("No courses available");
                emptyResultLayout.setVisibility(View.VISIBLE);
                retryTxt.setOnClickListener(v -> {
                    emptyResultLayout.setVisibility(View.GONE);
                    showLoader();
                    updateLists(listener);
                });
            }
        });
    }

    @Override
    public HashMap<String, String> getUserGradesIdMap() {
        return coursesDataManager.getGradeIdMap();
    }

    @Override
    public List<JSONObject> getUsersCourses() {
        return coursesDataManager.getUserGrades();
    }

    @Override
    public List<JSONObject> getUserNullCourses() {
        return coursesDataManager.getUnnamedGrades();
    }

    @Override
    public List<JSONObject> getFeaturedCourses() {
        return coursesDataManager.getFeaturedGrades();
    }

    @Override
    public List<JSONObject> getCourseDetailListItems() {
        return detailCoursesList;
    }

    @Override
    public String getSelectedSyllabus() {
        return syllabus;
    }

    @Override
    public String getSelectedLevel() {
        return level;
    }

    /**
     * Stores the level both here and in the library database, which setupFragments checks on later
     * launches to decide whether the level page is needed. It then changes page and loads the
     * lists. initData runs only if the activity is not destroyed by the time the load returns,
     * because the callback can arrive after the user has left.
     */
    @Override
    public void showCategoriesMainScreen(String level) {
        setUserSelectedLevel(level);
        courseVPager.setCurrentItem(1, true);
        updateLists(new ListUpdateListener() {
            @Override
            public void listUpdated() {
                if (!isDestroyed()) {
                    categoriesMainFragment.initData();
                }
            }

            @Override
            public void listUpdateFailed() {

            }
        });
    }

    @Override
    public List<CoursesDataManager.CourseData> getAllCourses() {
        return coursesDataManager.getAllCourses();
    }

    /**
     * If removedCourses already has an entry with the same gradeId, that entry is dropped and
     * nothing is added, so the two actions cancel. For example, removing gradeId "7" and then
     * adding "7" leaves both arrays empty. Otherwise the object is appended without checking
     * addedCourses for a duplicate.
     */
    @Override
    public void addedCourse(JSONObject josa) {
        if (courseVPager.getCurrentItem() == DETAIL_COURSE_SCREEN)
            isDetailPageChanged = true;
        if (removedCourses.length() > 0) {
            for (int i = 0; i < removedCourses.length(); i++) {
                JSONObject cObj = removedCourses.optJSONObject(i);
                if (cObj != null && cObj.optString("gradeId").equals(josa.optString("gradeId"))) {
                    removedCourses.remove(i);
                    return;
                }
            }
        }
        addedCourses.put(josa);
    }

    /**
     * Mirrors addedCourse. A pending add with the same gradeId is cancelled instead of a removal
     * being recorded.
     */
    @Override
    public void removedCourse(JSONObject josa) {
        if (courseVPager.getCurrentItem() == DETAIL_COURSE_SCREEN)
            isDetailPageChanged = true;
        if (addedCourses.length() > 0) {
            for (int i = 0; i < addedCourses.length(); i++) {
                JSONObject cObj = addedCourses.optJSONObject(i);
                if (cObj != null && cObj.optString("gradeId").equals(josa.optString("gradeId"))) {
                    addedCourses.remove(i);
                    return;
                }
            }
        }
        removedCourses.put(josa);
    }

    /**
     * Uses the same exit rule as back from the main page, except that it does not check
     * isProcessing first.
     */
    @Override
    public void doneButtonClicked() {
        if (!Mellevo.getInstance().getLibraryDb().getUserSelectedCourse().isEmpty()) {
            final Intent intent = new Intent();
            Bundle b = new Bundle();
            if (addedCourses.length() > 0) {
                b.putString("addedCourses", addedCourses.toString());
            }
            if (removedCourses.length() > 0) {
                b.putString("removedCourses", removedCourses.toString());
            }
            if (b.containsKey("addedCourses") || b.containsKey("removedCourses")) {
                intent.putExtras(b);
                setResult(RESULT_OK, intent);
            }
            finish();
        } else {
            customSnackBar.showWithAction("Please select a course first", "OK", Snackbar.LENGTH_INDEFINITE, () -> customSnackBar.dismiss());
        }
    }
}
