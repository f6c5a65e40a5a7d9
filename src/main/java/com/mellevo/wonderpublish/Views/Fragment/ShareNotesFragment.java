/*
 * Shows a list of shareable notes and a share/delete dialog, passing each user choice to the
 * hosting activity through OnFragmentInteractionListener. The host is bound as listener in
 * onAttach, and onCreateView inflates the layout and starts a loading indicator through init.
 * onViewCreated then asks the host for content with getContentList, and the host answers by
 * calling onNotesRequest, which fills the RecyclerView and hides the indicator. The public methods
 * startNotesReader and startShareDeleteDialog forward to the host or open the dialog, which
 * animates in and out with a circular reveal on API 21 and above.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Adapters.ChapterNotesAdapter;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ShareNotesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ShareNotesFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "ShareNotesFragment";

    /**
     * Set from getActivity() in init, so it stays null until onCreateView has run; the dialog
     * builder, layout manager and adapter all use it.
     */
    private Context mContext;

    private String mParam1;
    private boolean mParam2;

    /**
     * Assigned in onAttach and cleared in onDetach; the click paths below fetch it again from
     * getContext() when it is null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Built in init but attached to the list only in onNotesRequest.
     */
    private LinearLayoutManager mLayoutManager;

    private AVLoadingIndicatorView shareableNotesIndicator;
    private RecyclerView shareableNotesList;

    public ShareNotesFragment() {
        // Required empty public constructor
    }



    /**
     * Must run before onNotesRequest, which uses the list, layout manager and indicator set here;
     * the indicator stays visible until onNotesRequest hides it.
     */
    private void init(View view)
    {
        mContext = getActivity();
        shareableNotesIndicator = view.findViewById(R.id.shareableloadingindicator);
        shareableNotesIndicator.smoothToShow();
        shareableNotesList = view.findViewById(R.id.shareablenoteslist);
        mLayoutManager = new LinearLayoutManager(mContext);
        shareableNotesList.setHasFixedSize(true);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ShareNotesFragment.
     */
    public static ShareNotesFragment newInstance(String param1, boolean param2) {
        // Arguments go in a Bundle so the framework can rebuild the fragment with the empty
        // constructor and still find them in onCreate.
        ShareNotesFragment fragment = new ShareNotesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putBoolean(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The two coordinates are the centre of the circular reveal, measured inside the dialog's
     * layout view.
     */
    private void showShareDeleteDialog(int mReveallocationX, int mReveallocationY) {
        AlertDialog sharedeletedialog;
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
        View view = getLayoutInflater().inflate(R.layout.share_delete_notes_layout, null);
        builderSingle.setView(view);
        final TextView shareNotesButton = (TextView) view.findViewById(R.id.sharenotes);
        final TextView deleteNotesButton = (TextView) view.findViewById(R.id.deletenotes);
        sharedeletedialog = builderSingle.create();
        // A window feature has to be requested before the dialog is shown, so this comes ahead of
        // show().
        sharedeletedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sharedeletedialog.setCancelable(true);
        sharedeletedialog.setCanceledOnTouchOutside(true);
        // A colour of 0 is fully transparent, so only the inflated layout and its reveal shape are
        // visible.
        sharedeletedialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));


        // On API 21+ the dialog closes when the shrinking animation ends, but the host is called
        // right away without waiting for it.
        shareNotesButton.setOnClickListener(view1 -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                circularReveal(view,sharedeletedialog, false, mReveallocationX,mReveallocationY);
            } else {
                sharedeletedialog.dismiss();
            }
            // If getContext() returns null, the instanceof test fails and context.toString()
            // throws a NullPointerException before the RuntimeException is built.
            if (mListener == null)
            {
                Context context = getContext();
                if (context instanceof OnFragmentInteractionListener) {
                    mListener = (OnFragmentInteractionListener) context;
                } else {
                    throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
                }
            }
            mListener.startSharingNotes();

        });

        deleteNotesButton.setOnClickListener(view1 -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                circularReveal(view,sharedeletedialog, false, mReveallocationX,mReveallocationY);
            } else {
                sharedeletedialog.dismiss();
            }
            if (mListener == null)
            {
                Context context = getContext();
                if (context instanceof OnFragmentInteractionListener) {
                    mListener = (OnFragmentInteractionListener) context;
                } else {
                    throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
                }
            }
            mListener.deleteNotes();

        });


        // The reveal starts once the dialog is showing, when the layout has been measured and has
        // a non-zero size for the radius.
        sharedeletedialog.setOnShowListener(dialog -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                circularReveal(view,sharedeletedialog,true, mReveallocationX,mReveallocationY);

            }
        });

        // Returning true consumes every key event, so the default back-key cancel never runs. Back
        // is handled only here, on ACTION_UP.
        sharedeletedialog.setOnKeyListener((dialog, keyCode, event) -> {
            if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    circularReveal(view,sharedeletedialog, false, mReveallocationX, mReveallocationY);

                } else {
                    sharedeletedialog.dismiss();
                }

            }
            return true;
        });

        sharedeletedialog.show();

    }
    /**
     * The radius is the diagonal of the view, which reaches every point from any centre inside it;
     * for a 300 by 400 view, hypot gives 500. Below API 21 this method does nothing, so callers
     * dismiss the dialog themselves in that case.
     */
    private void circularReveal(View view,final AlertDialog sharedeletedialog, boolean shouldShow, int mRevealLocationX, int mRevealLocationY)
    {

        final View myView = view.findViewById(R.id.sharedeletenoteslayout);
        int width = myView.getWidth();
        int height = myView.getHeight();

        int finalRadius = (int) Math.hypot(width, height);

        if (shouldShow) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(myView, mRevealLocationX, mRevealLocationY, 0, finalRadius);
                // The view is made visible just before the animation starts, so it grows from
                // radius 0 rather than appearing at full size.
                myView.setVisibility(View.VISIBLE);
                anim.setDuration(700);
                anim.start();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The radius shrinks to 0, and only when the animation ends is the view hidden and
                // the dialog dismissed.
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(myView, mRevealLocationX, mRevealLocationY, finalRadius, 0);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        myView.setVisibility(View.GONE);
                        sharedeletedialog.dismiss();
                    }
                });
                anim.start();

            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface or attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is created with the constructor directly; the
        // fields then keep null and false.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getBoolean(ARG_PARAM2, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.shareable_notes_layout, container, false);
        init(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from calling a host it has been detached from.
        mListener = null;
    }

    /**
     * Needs the view from onCreateView, because shareableNotesList and the indicator are set in
     * init. Each call installs a fresh adapter over the given arrays and passes this fragment to
     * it.
     */
    public void onNotesRequest(String notesnames[], String partsoflecture[], String notesthumbnailurls[], String notesurls)
    {
        shareableNotesList.setLayoutManager(mLayoutManager);
        ChapterNotesAdapter chapterNotesAdapter = new ChapterNotesAdapter(mContext,notesnames,partsoflecture,notesthumbnailurls,ShareNotesFragment.this);
        shareableNotesList.setAdapter(chapterNotesAdapter);
        shareableNotesIndicator.smoothToHide();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onAttach runs before view creation, so mListener is already set here when the host is
        // asked for content.
        mListener.getContentList();
    }

    /**
     * Callbacks the host activity provides; the fragment calls getContentList, startContentReader,
     * startSharingNotes and deleteNotes.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
        void getContentList();
        void startContentReader(int position, String type);
        void startSharingNotes();
        void deleteNotes();
    }

    /**
     * Passes the position to the host with the fixed type "shareable", binding the listener again
     * first if it was cleared.
     */
    public void startNotesReader(int position)
    {
        if (mListener == null)
        {
            Context context = getContext();
            if (context instanceof OnFragmentInteractionListener) {
                mListener = (OnFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
            }
        }
        mListener.startContentReader(position,"shareable");
    }

    /**
     * Public entry point to the private dialog builder; the coordinates become the centre of the
     * reveal.
     */
    public void startShareDeleteDialog(int mReveallocationX, int mReveallocationY)
    {
        showShareDeleteDialog(mReveallocationX,mReveallocationY);
    }
}
