/*
 * Shows the grade list held by the host activity, copying it into its own list on every resume,
 * and turns a tap on a grade into a server update through updateUserCourse, which
 * CategoriesMainFragment also calls. The host must implement OnFragmentInteractionListener: it
 * supplies the title and grades, shows the loader and errors, and is told of each course added or
 * removed. A grade's isSelected flag flips and the list redraws only after the server accepts the
 * change.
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

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Utils.RecyclerItemClickListener;
import com.mellevo.wonderpublish.Views.Adapters.CourseDetailsAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Course selection's detail page: the grades of the chosen syllabus; tapping one adds it to the
 * user's courses or removes it.
 */
public class CategoriesDetailFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private RecyclerView gradesRecyclerView;
    private TextView syllabusTitleTxt;
    /**
     * The adapter's backing list: refresh fills it in place, so the adapter built in onCreateView
     * keeps seeing the same object.
     */
    private final List<JSONObject> grades = new ArrayList<>();

    public CategoriesDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories_detail, container, false);
        syllabusTitleTxt = view.findViewById(R.id.detailSyllabusTxt);
        gradesRecyclerView = view.findViewById(R.id.detailCoursesRecyclerView);
        Button doneBtn = view.findViewById(R.id.detailDoneBtn);
        gradesRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        gradesRecyclerView.setAdapter(new CourseDetailsAdapter(inflater.getContext(), grades));
        gradesRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(inflater.getContext(), (itemView, position) -> {
            // The position check drops taps that do not land on a current row, and the mListener
            // check drops taps that arrive after the host has detached.
            if (mListener != null && position >= 0 && position < grades.size()) {
                toggleCourse(grades.get(position));
            }
        }));
        doneBtn.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.doneButtonClicked();
            }
        });
        return view;
    }

    /**
     * The host's pager resumes only the page shown, so the page is filled again each time the host
     * moves to it, with the list the host holds.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // Returns when the fragment is detached or its view does not exist yet, since both the
        // host and the recycler view are needed.
        if (mListener == null || gradesRecyclerView == null) {
            return;
        }
        syllabusTitleTxt.setText(mListener.getSelectedSyllabus());
        grades.clear();
        grades.addAll(mListener.getCourseDetailListItems());
        gradesRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private void toggleCourse(JSONObject grade) {
        // A grade without an isSelected field reads as false, so tapping it adds the course.
        boolean add = !grade.optBoolean("isSelected");
        mListener.showLoader();
        updateUserCourse(getContext(), grade.optString("gradeId"), add, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                // The reply may arrive after the fragment has detached; the UI work is then
                // skipped, although updateUserCourse has already stored the new ids.
                if (mListener == null) {
                    return;
                }
                mListener.hideLoader();
                try {
                    // The flag changes only here, on success, so a failed request leaves the row
                    // as it was.
                    grade.put("isSelected", add);
                } catch (JSONException ignored) {
                    // a boolean always fits
                }
                if (add) {
                    mListener.addedCourse(grade);
                } else {
                    mListener.removedCourse(grade);
                }
                gradesRecyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onFailure(String message, int statusCode) {
                if (mListener == null) {
                    return;
                }
                mListener.hideLoader();
                mListener.getCustomSnackBar().showError(statusCode);
            }
        });
    }

    /**
     * Adds the grade to the user's courses, or removes it (api/updateUserPreference), and keeps
     * the chosen grade ids in the preferences once the server has them.
     */
    static void updateUserCourse(Context context, String gradeId, boolean add, HttpRequester.RequestCallback callback) {
        // Builds the complete id list rather than only the change: the stored ids are split on
        // commas, empty parts and gradeId itself are dropped, and gradeId is appended again only
        // when adding. For a stored "12,15", adding "20" sends "12,15,20", removing "15" sends
        // "12", and adding "15" keeps "12,15" with no duplicate. An empty stored value splits into
        // one empty part, which is skipped.
        PublishSharedPrefs prefs = Mellevo.getInstance().getLibraryDb();
        List<String> ids = new ArrayList<>();
        for (String id : prefs.getUserSelectedCourse().split(",")) {
            if (!id.isEmpty() && !id.equals(gradeId)) {
                ids.add(id);
            }
        }
        if (add) {
            ids.add(gradeId);
        }
        String newIds = android.text.TextUtils.join(",", ids);
        HashMap<String, String> params = new HashMap<>();
        // The user's mobile number goes into the URL query, while the grade ids go into the JSON
        // body.
        params.put("mobile", prefs.getUserMobile());
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.updateUserPreferenceId, params);
        JSONObject body = new JSONObject();
        try {
            body.put("gradeIds", newIds);
        } catch (JSONException ignored) {
            // a string always fits
        }
        HttpRequester.getInstance(context).request(1, url, body, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                // The preferences change only after the server accepts the new list, so they keep
                // matching what was sent; the caller's callback runs afterwards.
                prefs.setUserSelectedCourse(newIds);
                callback.onSuccess(response, statusCode, cached);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                // Nothing is stored on failure; the caller's handler decides what to show.
                callback.onFailure(message, statusCode);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host that does not implement the listener fails as soon as the fragment attaches.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that replies and taps arriving later find no host and return early.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        CustomSnackBar getCustomSnackBar();

        void showLoader();

        void hideLoader();

        String getSelectedSyllabus();

        List<JSONObject> getCourseDetailListItems();

        void addedCourse(JSONObject course);

        void removedCourse(JSONObject course);

        void doneButtonClicked();
    }
}
