/*
 * Collects how many questions a generated test should have, checks the entry while it is typed and
 * again when it is submitted, and passes a valid count on to the host activity. The number field,
 * the finish label and the available-count label are static, so the static setupQuestionValue can
 * refresh them from outside. They stay null until init runs in onCreateView, and onDestroyView
 * sets them back to null. Typing only recolours the finish label and sets errors on the field.
 * Submitting through the finish label or the keyboard Done action runs startTestProcess, which
 * stores the count in TestGenSelection, logs an analytics event and calls onBottomSheetNext. The
 * static testStarted flag is reset in each onCreateView and blocks a second submit and the back
 * action once a test has begun.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.wslibrary.models.TestGenSelection;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.WAHomeScreenActivity;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;

public class TestGenNumqsFragment extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String TAG = TestGenNumqsFragment.class.getSimpleName();

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Static so that setupQuestionValue can reach it without an instance. It is shared by every
     * instance of this class and cleared in onDestroyView.
     */
    private static EditText inputNumberEditTxt;

    private static TextView finishTxt;

    private ImageView testgenNumqsback;

    private Context mContext;

    private AVLoadingIndicatorView loadingIndicatorView;

    public static String numQues;

    private WAHomeScreenActivity mainActivityListener;
    private static TextView availableQuestionsTxt;
    private FirebaseAnalytics mFireBaseAnalytics;

    /**
     * Set when a valid count is submitted and reset to false in onCreateView. While it is true,
     * presses of finish, Done and back are ignored. Being static, it is shared by all instances.
     */
    private static boolean testStarted = false;

    public TestGenNumqsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * a fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TestGeneratorFragment.
     */
    public static TestGeneratorFragment newInstance(String param1, String param2) {
        // Builds a TestGeneratorFragment and stores the two strings in its arguments under the
        // keys param1 and param2.
        TestGeneratorFragment fragment = new TestGeneratorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public static void setupQuestionValue(String totalQuestions) {
        // Does nothing when the view has not been built yet or has been torn down, because the
        // static fields are null then.
        if (inputNumberEditTxt == null || availableQuestionsTxt == null) {
            return;
        }
        // Clearing the input first means a count typed against the previous total is never checked
        // against the new one. The watcher then sees an empty field and greys the finish label.
        inputNumberEditTxt.setText("");
        // The total is stored as display text and later read back with Integer.parseInt by the
        // watcher and by startTestProcess. It must be a plain decimal integer string, or those
        // checks fall into their catch blocks.
        availableQuestionsTxt.setText(totalQuestions);
    }

    private void init(View view){
        mFireBaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        availableQuestionsTxt = (TextView)view.findViewById(R.id.totalQuestionsTxt);
        inputNumberEditTxt = (EditText) view.findViewById(R.id.quNumEditText);
        finishTxt = (TextView) view.findViewById(R.id.testgenNumqsnext);
        testgenNumqsback = (ImageView) view.findViewById(R.id.testgenNumqsback);
        finishTxt.setOnClickListener(this);
        testgenNumqsback.setOnClickListener(this);
        loadingIndicatorView = (AVLoadingIndicatorView) view.findViewById(R.id.testgenNumqsloader);
        // The loader starts hidden and is shown only once a valid count is submitted.
        loadingIndicatorView.smoothToHide();
        inputNumberEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                // Done on the soft keyboard submits just like the finish label. Returning true
                // marks the action as handled even when a test has already started.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    if(!testStarted)
                        startTestProcess();
                    return true;
                }
                return false;
            }
        });

        // All three callbacks repeat the same checks to recolour the finish label: R.color.text
        // marks it blocked and colorActionBarText marks it allowed. Example with 50 available:
        // "60" sets the available-questions error. With 300 available, "250" passes that check and
        // gets the 200-limit error. "30" turns the label to the allowed colour.
        inputNumberEditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before the edit is applied, so it judges the old text, and it has no check
                // for zero or negative values. Non-numeric text in either field makes parseInt
                // throw; the exception is logged and the colour stays as it was.
                try{
                    if(TextUtils.isEmpty(inputNumberEditTxt.getText().toString())){
                        finishTxt.setTextColor(getResources().getColor(R.color.text));
                    }else if(Integer.parseInt(inputNumberEditTxt.getText().toString()) > Integer.parseInt(availableQuestionsTxt.getText().toString())){
                        finishTxt.setTextColor(getResources().getColor(R.color.text));
                        inputNumberEditTxt.setError("Cannot be more than available questions.");
                    }else if(Integer.parseInt(inputNumberEditTxt.getText().toString()) > 200){
                        finishTxt.setTextColor(getResources().getColor(R.color.text));
                        inputNumberEditTxt.setError("Cannot be more than 200 questions.");
                    }else {
                        finishTxt.setTextColor(getResources().getColor(R.color.colorActionBarText));
                    }
                }catch(Exception e){
                    Log.e(TAG, "Exception before text change", e);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sees the text after the edit and applies the same checks as beforeTextChanged.
                try{
                    if(TextUtils.isEmpty(inputNumberEditTxt.getText().toString())){
                        finishTxt.setTextColor(getResources().getColor(R.color.text));
                    }else if(Integer.parseInt(inputNumberEditTxt.getText().toString()) > Integer.parseInt(availableQuestionsTxt.getText().toString())){
                        finishTxt.setTextColor(getResources().getColor(R.color.text));
                        inputNumberEditTxt.setError("Cannot be more than available questions.");
                    }else if(Integer.parseInt(inputNumberEditTxt.getText().toString()) > 200){
                        finishTxt.setTextColor(getResources().getColor(R.color.text));
                        inputNumberEditTxt.setError("Cannot be more than 200 questions.");
                    }else {
                        finishTxt.setTextColor(getResources().getColor(R.color.colorActionBarText));
                    }
                }catch(Exception e){
                    Log.e(TAG, "Exception while changing text", e);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                try{
                    if(TextUtils.isEmpty(inputNumberEditTxt.getText().toString())){
                        finishTxt.setTextColor(getResources().getColor(R.color.text));
                    }else if(Integer.parseInt(inputNumberEditTxt.getText().toString()) <= 0){
                        finishTxt.setTextColor(getResources().getColor(R.color.text));
                    }else if(Integer.parseInt(inputNumberEditTxt.getText().toString()) > Integer.parseInt(availableQuestionsTxt.getText().toString())){
                        finishTxt.setTextColor(getResources().getColor(R.color.text));
                        inputNumberEditTxt.setError("Cannot be more than available questions.");
                    }else if(Integer.parseInt(inputNumberEditTxt.getText().toString()) > 200){
                        finishTxt.setTextColor(getResources().getColor(R.color.text));
                        inputNumberEditTxt.setError("Cannot be more than 200 questions.");
                    }else {
                        finishTxt.setTextColor(getResources().getColor(R.color.colorActionBarText));
                    }
                }catch(Exception e){
                    Log.e(TAG, "Exception after text change", e);
                }

            }
        });
    }

    /**
     * Checks the entry in a fixed order and submits only when every check passes: empty, then zero
     * or below, then above the shown total, then above 200. Example: "0" gets "Cannot be 0
     * questions.". With 120 available, "150" gets the available-questions error before the 200
     * check is reached.
     */
    private void startTestProcess(){
        // The keyboard is hidden before the checks run, so it closes even when an error is then
        // shown on the field.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        try{
            if(TextUtils.isEmpty(inputNumberEditTxt.getText().toString())){
                inputNumberEditTxt.setError("Please enter a number.");
            }else if(Integer.parseInt(inputNumberEditTxt.getText().toString()) <= 0){
                inputNumberEditTxt.setError("Cannot be 0 questions.");
            }else if(Integer.parseInt(inputNumberEditTxt.getText().toString()) > Integer.parseInt(availableQuestionsTxt.getText().toString())){
                inputNumberEditTxt.setError("Cannot be more than available questions.");
            }else if(Integer.parseInt(inputNumberEditTxt.getText().toString()) > 200){
                inputNumberEditTxt.setError("Cannot be more than 200 questions.");
            }else {
                // Set before the hand-off, so further taps on finish or Done during the next step
                // are ignored.
                testStarted = true;
                loadingIndicatorView.smoothToShow();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Number of questions: " + inputNumberEditTxt.getText().toString());
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "test_gen_button");
                mFireBaseAnalytics.logEvent("Number_Questions", bundle);
                // The count is stored as the entered string, for example "25", before
                // onBottomSheetNext is called.
                TestGenSelection.setNumberOfQuestions(inputNumberEditTxt.getText().toString());
                mainActivityListener.onBottomSheetNext(null, "testgenqnums");
            }
        }catch(Exception e){
            Log.e(TAG, "Exception while starting test process", e);
            // Matches on the class name. Only a NumberFormatException, such as from "abc" or from
            // a total label that is not a number, shows "Invalid number."; any other exception is
            // only logged.
            if(e.getClass().getSimpleName().equalsIgnoreCase("NumberFormatException")){
                inputNumberEditTxt.setError("Invalid number.");
            }
        }
    }

    /**
     * Only drops focus from the number field. It does nothing while the static field is null.
     */
    public void clearErrorMsg(){
        if(inputNumberEditTxt != null) {
            inputNumberEditTxt.clearFocus();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // Casts without a check, so a host that implements the listener but is not a
        // WAHomeScreenActivity throws ClassCastException here.
        mainActivityListener = (WAHomeScreenActivity)context;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){
            case R.id.testgenNumqsnext:
                // Finish presses are ignored once a test has started.
                if(!testStarted) {
                    startTestProcess();
                }
                break;

            case R.id.testgenNumqsback:
                // Back is ignored once a test has started. Otherwise the keyboard is hidden before
                // onBottomSheetBack so that it does not stay open over the previous step.
                if(!testStarted) {
                    View view2 = getActivity().getCurrentFocus();
                    if (view2 != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                    }
                    mainActivityListener.onBottomSheetBack();
                }
                break;
        }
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
        View view = inflater.inflate(R.layout.test_gen_numqs_fragment, container, false);
        // Resets the static flag each time the view is rebuilt, so coming back to this step allows
        // a new submit.
        testStarted = false;
        mContext = getContext();
        // A failure while setting up the bottom navigation is printed and ignored, so the rest of
        // the view is still built.
        try {
            new BottomNavigation(mContext, getActivity(), (TabLayout) view.findViewById(R.id.bottom_navigation_tabLayout));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must run after inflation, because it looks up views in this layout, fills the static
        // fields and registers the listeners.
        init(view);
        return  view;
    }

    @Override
    public void onDestroyView() {
        View root = getView();
        // The static fields are cleared only while they still point at this fragment's own number
        // field. Tearing down one instance therefore does not null fields that another instance
        // has filled since. getView() still returns the root here because super.onDestroyView has
        // not run yet.
        if (root != null && inputNumberEditTxt == root.findViewById(R.id.quNumEditText)) {
            inputNumberEditTxt = null;
            finishTxt = null;
            availableQuestionsTxt = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && inputNumberEditTxt != null) {
            inputNumberEditTxt.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputNumberEditTxt, 0);
        }
    }

    /**
     * The host must implement this interface for onAttach to succeed. This class never calls its
     * methods.
     */
    public interface OnFragmentInteractionListener {
        void onTestGenNumqsFragInteraction(Boolean runReloadThread);
        void onTestGenNumqsRequest();
    }
}
