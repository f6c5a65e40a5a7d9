/*
 * Keeps three lists (the user's courses, the featured courses and all syllabi), each backing its
 * own adapter and filled in place by initData from the host's getters. When the view opens, the
 * page either shows what the host already holds or, after setForceUpdateList, first asks the host
 * to reload through updateLists and fills the lists once the host reports back. A tap on a
 * featured course sends the change through CategoriesDetailFragment.updateUserCourse and adjusts
 * the user's list locally on success. A tap on a syllabus marks it in its adapter and hands its
 * grades to the host for the detail page.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.api.HttpRequester;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CoursesDataManager;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Utils.RecyclerItemClickListener;
import com.mellevo.wonderpublish.Views.Activity.CourseSelectionActivity;
import com.mellevo.wonderpublish.Views.Adapters.AllCoursesAdapter;
import com.mellevo.wonderpublish.Views.Adapters.FeaturedCoursesAdapter;
import com.mellevo.wonderpublish.Views.Adapters.RecentCoursesAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Course selection's main page for the chosen level: the user's courses, the featured courses
 * (tap to add or remove) and every syllabus (tap to see its grades). The lists come from the host,
 * which loads them; initData shows them, updateUI shows them again after the detail page changed
 * them, and setForceUpdateList makes the page ask the host to load them when it opens.
 */
public class CategoriesMainFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    /**
     * A one-shot request: onCreateView reads it and sets it back to false before asking the host
     * to reload.
     */
    private boolean forceUpdateList = false;
    /**
     * The adapters keep these same list objects, so every change is made with clear, add or remove
     * and then shown through the notify calls in updateUI.
     */
    private final List<JSONObject> userCourses = new ArrayList<>();
    private final List<JSONObject> featuredCourses = new ArrayList<>();
    private final List<CoursesDataManager.CourseData> allCourses = new ArrayList<>();
    private RecyclerView myCoursesRecyclerView, featuredRecyclerView, allCoursesRecyclerView;
    private TextView myCoursesTitleTxt, featuredTitleTxt;
    private AllCoursesAdapter allCoursesAdapter;

    public CategoriesMainFragment() {
    }

    public void setForceUpdateList() {
        forceUpdateList = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories_main, container, false);
        Context context = inflater.getContext();
        myCoursesTitleTxt = view.findViewById(R.id.myCoursesTitleTxt);
        featuredTitleTxt = view.findViewById(R.id.featuredCoursesTitleTxt);
        myCoursesRecyclerView = view.findViewById(R.id.myCoursesRecyclerView);
        featuredRecyclerView = view.findViewById(R.id.featuredCoursesRecyclerView);
        allCoursesRecyclerView = view.findViewById(R.id.allCoursesRecyclerView);
        Button doneBtn = view.findViewById(R.id.mainDoneBtn);

        myCoursesRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        myCoursesRecyclerView.setAdapter(new RecentCoursesAdapter(context, userCourses));
        featuredRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        featuredRecyclerView.setAdapter(new FeaturedCoursesAdapter(context, featuredCourses));
        allCoursesRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The host is set in onAttach, which runs before this; the empty level is used only when
        // the host is missing.
        String level = mListener != null ? mListener.getSelectedLevel() : "";
        allCoursesAdapter = new AllCoursesAdapter(context, level, allCourses);
        allCoursesRecyclerView.setAdapter(allCoursesAdapter);

        featuredRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, (itemView, position) -> {
            if (mListener != null && position >= 0 && position < featuredCourses.size()) {
                toggleCourse(featuredCourses.get(position));
            }
        }));
        allCoursesRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, (itemView, position) -> {
            if (mListener != null && position >= 0 && position < allCourses.size()) {
                // The tapped syllabus is marked in its adapter before the host opens the detail
                // page with that syllabus's grade list.
                allCoursesAdapter.setSelectedItem(position);
                mListener.showCourseDetailScreen(allCourses.get(position).getSyllabus(), allCourses.get(position).getGrades());
            }
        }));
        doneBtn.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.doneButtonClicked();
            }
        });

        if (forceUpdateList && mListener != null) {
            // Cleared before the request, so a later creation of the view shows the host's lists
            // directly instead of reloading again.
            forceUpdateList = false;
            mListener.updateLists(new CourseSelectionActivity.ListUpdateListener() {
                @Override
                public void listUpdated() {
                    initData();
                }

                // Nothing is filled on failure, so the lists keep their previous contents.
                @Override
                public void listUpdateFailed() {
                }
            });
        } else {
            initData();
        }
        return view;
    }

    /**
     * Fills the three lists from the host.
     */
    public void initData() {
        // Returns when the view does not exist yet or the host has detached, since the lists are
        // read from the host and shown in the views.
        if (mListener == null || allCoursesRecyclerView == null) {
            return;
        }
        userCourses.clear();
        // Maps grade id to grade name; used below to name grades that came without one.
        HashMap<String, String> names = mListener.getUserGradesIdMap();
        for (JSONObject course : mListener.getUsersCourses()) {
            // A grade the user chose without its name gets the name the lists know for its id.
            if (course.optString("grade").isEmpty() && names.containsKey(course.optString("gradeId"))) {
                try {
                    // The name is written into the host's own JSONObject rather than a copy. For
                    // example, {"gradeId":"7"} with a map entry from "7" to "Class 7" gains
                    // "grade":"Class 7"; a missing grade key reads as "" and so counts as empty.
                    course.put("grade", names.get(course.optString("gradeId")));
                } catch (JSONException ignored) {
                    // a string always fits
                }
            }
            userCourses.add(course);
        }
        featuredCourses.clear();
        featuredCourses.addAll(mListener.getFeaturedCourses());
        allCourses.clear();
        allCourses.addAll(mListener.getAllCourses());
        updateUI();
    }

    public void updateUI() {
        // The same view guard as in initData: a call before onCreateView does nothing.
        if (allCoursesRecyclerView == null) {
            return;
        }
        // A section title is hidden while its list is empty, so an empty section shows no heading.
        myCoursesTitleTxt.setVisibility(userCourses.isEmpty() ? View.GONE : View.VISIBLE);
        featuredTitleTxt.setVisibility(featuredCourses.isEmpty() ? View.GONE : View.VISIBLE);
        myCoursesRecyclerView.getAdapter().notifyDataSetChanged();
        featuredRecyclerView.getAdapter().notifyDataSetChanged();
        allCoursesAdapter.notifyDataSetChanged();
    }

    private void toggleCourse(JSONObject grade) {
        // As on the detail page, a grade without isSelected reads as false and a tap adds it.
        boolean add = !grade.optBoolean("isSelected");
        mListener.showLoader();
        CategoriesDetailFragment.updateUserCourse(getContext(), grade.optString("gradeId"), add, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                if (mListener == null) {
                    return;
                }
                mListener.hideLoader();
                try {
                    // Set on the same object the featured list holds, so the featured row shows
                    // the new state when updateUI redraws it.
                    grade.put("isSelected", add);
                } catch (JSONException ignored) {
                    // a boolean always fits
                }
                if (add) {
                    // The featured course object itself joins the user's courses, appended at the
                    // end.
                    userCourses.add(grade);
                    mListener.addedCourse(grade);
                } else {
                    for (int i = 0; i < userCourses.size(); i++) {
                        // Removal matches by gradeId because the user's list may hold a different
                        // object for the same grade; only the first match is removed.
                        if (userCourses.get(i).optString("gradeId").equals(grade.optString("gradeId"))) {
                            userCourses.remove(i);
                            break;
                        }
                    }
                    mListener.removedCourse(grade);
                }
                // Redraws all three lists and the section titles after the local change.
                updateUI();
            }

            @Override
            public void onFailure(String message, int statusCode) {
                if (mListener == null) {
                    return;
                }
                mListener.hideLoader();
                // Neither the flag nor the local lists change on failure; the loader is hidden and
                // the error is shown.
                mListener.getCustomSnackBar().showError(statusCode);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // The same rule as on the detail page: the host must implement this listener.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks of requests still in flight return early.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        CustomSnackBar getCustomSnackBar();

        void showLoader();

        void hideLoader();

        void setUserSelectedLevel(String level);

        String getSelectedLevel();

        void updateLists(CourseSelectionActivity.ListUpdateListener listener);

        HashMap<String, String> getUserGradesIdMap();

        List<JSONObject> getUsersCourses();

        List<JSONObject> getUserNullCourses();

        List<JSONObject> getFeaturedCourses();

        List<CoursesDataManager.CourseData> getAllCourses();

        void showCourseDetailScreen(String syllabus, List<JSONObject> detailCoursesList);

        void addedCourse(JSONObject course);

        void removedCourse(JSONObject course);

        void doneButtonClicked();
    }
}
