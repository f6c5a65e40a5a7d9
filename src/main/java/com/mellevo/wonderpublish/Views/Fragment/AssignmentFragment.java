/*
 * Shows the user's assignments as a list, or an empty-state or login message, inside a host that
 * must implement OnFragmentInteractionListener, which onAttach enforces. The host loads the data
 * and passes it to onRequestResponse, which picks one of three states from the stored access token
 * and the array. Rows come from AssignmentAdapter, which gets this fragment so it can call
 * getRank. The static isAssignmentSubmitted flag, when true on resume, asks the host to reload the
 * list once.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.RankActivity;
import com.mellevo.wonderpublish.Views.Adapters.AssignmentAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class AssignmentFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes the two arguments, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private RecyclerView assignmentRecyclerView;
    /**
     * Set only by a non-empty response; getRank indexes into it by row position.
     */
    private JSONArray assignmentArray;
    private LinearLayout noAssignmentLayout;

    private TextView loginMsgTxt, emptyStateTxt;

    /**
     * Static, so every instance shares it; onResume clears it after asking for one refresh.
     */
    public static boolean isAssignmentSubmitted;

    private OnFragmentInteractionListener mListener;

    private AVLoadingIndicatorView assignmentLoader;

    public AssignmentFragment() {
        // Required empty public constructor
    }

    /**
     * Runs from onCreateView; onRequestResponse uses these views, so a response must arrive after
     * the view exists.
     */
    private void init(View view){
        assignmentRecyclerView = view.findViewById(R.id.assignmentRecyclerView);
        assignmentRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        noAssignmentLayout = view.findViewById(R.id.noAssignmentLayout);
        assignmentLoader = view.findViewById(R.id.assignmentLoader);

        loginMsgTxt = view.findViewById(R.id.loginMsgTxt);
        loginMsgTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the host to show its login sheet; mListener is set while the fragment is
                // attached.
                mListener.libraryLoginBottomSheet();
            }
        });

        emptyStateTxt = view.findViewById(R.id.emptyStateTxt);
    }

    public static AssignmentFragment newInstance(String param1, String param2) {
        AssignmentFragment fragment = new AssignmentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments go in a Bundle, which the framework restores when it recreates the fragment,
        // unlike constructor parameters.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_assignment, container, false);

        init(view);

        return view;
    }

    private void setupAssignmentListView() {
        assignmentRecyclerView.setVisibility(View.VISIBLE);
        noAssignmentLayout.setVisibility(View.GONE);

        // A new adapter is built on each response, replacing any earlier one.
        AssignmentAdapter adapter = new AssignmentAdapter(assignmentArray, getActivity(), this);
        assignmentRecyclerView.setAdapter(adapter);

        assignmentLoader.hide();
    }

    /**
     * Opens the ranks of the assignment's test (its testId, sent as the resource id); a bad index
     * is logged and otherwise ignored.
     */
    public void getRank(int position) {
        try {
            Intent intent = new Intent(getActivity(), RankActivity.class);
            intent.putExtra("testSeriesBook", true);
            // getJSONObject throws JSONException for an index out of range, which is caught below;
            // optString gives an empty string when testId is absent.
            intent.putExtra("resId", assignmentArray.getJSONObject(position).optString("testId"));
            startActivity(intent);
        } catch (JSONException e) {
            Log.e("AssignmentFrag", e.getMessage());
        }
    }

    public void onRequestResponse(JSONArray assignmentArray) {
        // A response that arrives while the fragment is detached, with mListener null, is ignored.
        if (mListener != null) {

            // A stored access token of "nil" leads to the login prompt instead of the list.
            if(!PublishSharedPrefs.getInstance(getActivity()).getAccessToken().equalsIgnoreCase("nil")) {

                emptyStateTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A SENDTO intent with a mailto address goes to mail apps, pre-addressed
                        // to the support email from resources.
                        Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.fromParts("mailto", getResources().getString(R.string.support_email), null));

                        startActivity(Intent.createChooser(intent, getString(R.string.send_email_assignment)));
                    }
                });

                // A null or empty array shows the empty state and keeps any earlier
                // assignmentArray; only a non-empty one reports isDataLoaded(true).
                if (assignmentArray != null && assignmentArray.length() > 0) {
                    this.assignmentArray = assignmentArray;
                    setupAssignmentListView();
                    mListener.isDataLoaded(true);
                } else {
                    assignmentRecyclerView.setVisibility(View.GONE);
                    noAssignmentLayout.setVisibility(View.VISIBLE);
                    loginMsgTxt.setVisibility(View.GONE);
                    emptyStateTxt.setVisibility(View.VISIBLE);
                    assignmentLoader.hide();
                }
            }
            else {
                assignmentLoader.hide();
                assignmentRecyclerView.setVisibility(View.GONE);
                noAssignmentLayout.setVisibility(View.VISIBLE);
                loginMsgTxt.setVisibility(View.VISIBLE);
                emptyStateTxt.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Failing early here means mListener can be used later without a type check.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void refreshAssignments();
        void libraryLoginBottomSheet();
        void isDataLoaded(boolean isDataLoaded);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared right after the refresh request, so one submission triggers one reload.
        if(isAssignmentSubmitted) {
            mListener.refreshAssignments();
            isAssignmentSubmitted = false;
        }
    }

}
