/*
 * Shows the notifications saved in the local user database as a list, keeps the host's badge count
 * in step, and lets the user open or swipe away each entry. onViewCreated wires the list, tap and
 * swipe handling, then calls initNotification, which parses the stored JSON rows and sets the
 * adapter. The fragment's list is shared by tap handling, swipe handling, markAsReadNotification
 * and onReceiveNotification, so all of them rely on the adapter showing that same list in the same
 * order. The host activity must implement OnFragmentInteraction because parsing and marking call
 * back into it.
 */
package com.mellevo.wonderpublish.Views.Fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.android.wslibrary.models.NotificationModel;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.DeepLinkLoader;
import com.mellevo.wonderpublish.Utils.ItemDividerDecoration;
import com.mellevo.wonderpublish.Views.Activity.NotificationDetailsActivity;
import com.mellevo.wonderpublish.Views.Adapters.NotificationAdapter;
import com.mellevo.wonderpublish.services.WSFirebaseMessagingService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment {

    /**
     * Callbacks the host gives the fragment, so it can update the badge and clear it after
     * notifications are marked.
     */
    public interface OnFragmentInteraction {
        void updateBadge(int count);
        void refreshNotificationsList();
        void clearNotificationBadgeCount();
    }
    private AVLoadingIndicatorView notificationLoader;
    private RecyclerView notificationRecyclerView;
    private TextView noNotificationTextView;
    private List<NotificationModel> notificationModelList;
    private OnFragmentInteraction mListener;

    boolean noDeepLinkIntent;

    private NotificationAdapter adapter;

    private DeepLinkLoader deepLinkLoader;

    public NotificationFragment() {}

    /**
     * Turns stored JSON strings into models and reports to the listener how many have isRead equal
     * to the string "true". A JSONException stops the loop: the entries parsed so far are
     * returned, and updateBadge is not called for that pass.
     */
    private List<NotificationModel> getNotificationList(List<String> list) {
        int numberOfNotifications = 0;
        List<NotificationModel> notificationModelList = new ArrayList<>();
        try {
            for (String notificationJson : list) {
                JSONObject json = new JSONObject(notificationJson);
                NotificationModel notificationModel = new NotificationModel();
                // Stored values encode ',' as "~~" and ':' as "~"
                notificationModel.setImageUrl(URLEncoder.encode(json.optString("imageUrl").replaceAll("~~", ",").replaceAll("~", ":")));
                notificationModel.setTitle(json.optString("title").replaceAll("~~", ",").replaceAll("~", ":"));
                notificationModel.setBody(json.optString("body").replaceAll("~~", ",").replaceAll("~", ":"));
                notificationModel.setNotificationId(json.optString("notificationId"));
                notificationModel.setLink(json.optString("link").replaceAll("~~", ",").replaceAll("~", ":"));
                notificationModel.setSentTime(json.optString("sentTime"));
                notificationModel.setIsRead(json.optString("isRead"));
                // Only the exact string "true" counts toward the badge, so a missing field, which
                // optString returns as empty, is not counted.
                if ("true".equals(notificationModel.getIsRead()))
                    numberOfNotifications++;
                notificationModelList.add(notificationModel);
            }
            // The listener is used here unchecked, so this depends on onAttach having already
            // stored a host.
            mListener.updateBadge(numberOfNotifications);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
        return notificationModelList;
    }

    /**
     * Builds the list from the database, sets the empty-state text and adapter, then handles an
     * open that came from a notification without a deep link.
     */
    private void initNotification() {
        notificationModelList = new ArrayList<>();
        WonderDataSource wonderDataSource = new WonderDataSource(getActivity(), "WonderLibraryUserDB");
        wonderDataSource.openDatabase();
        List<String> allNotifications = wonderDataSource.queryGeneralDataIds("notification_", null, null);
        notificationModelList = getNotificationList(allNotifications);
        // Reversing after parsing shows the rows in the opposite order from the one the query
        // returned, and positions in the list match this reversed order.
        Collections.reverse(notificationModelList);
        wonderDataSource.closeDatabase();
        noNotificationTextView.setVisibility(notificationModelList.isEmpty() ? View.VISIBLE : View.GONE);
        adapter = new NotificationAdapter(notificationModelList, getActivity());
        notificationRecyclerView.setAdapter(adapter);
        startStopNotificationLoader(false);
        notificationLoader.smoothToHide();
        // The flag stays set by the branch below from an earlier pass, so a later call to this
        // method marks everything read and clears both the system notifications and the badge once
        // more before resetting it.
        if (openNotifDetailsPage){
            openNotifDetailsPage = false;
            new WSFirebaseMessagingService(getActivity()).clearNotifications(getActivity());
            markAsReadNotification();
            mListener.clearNotificationBadgeCount();
        }
        // Runs only when the stored preference flag is set and the activity intent's "comingFrom"
        // extra equals "notifNoDeepLink", ignoring case. The preference flag is cleared at once so
        // the same intent does not open the details page again.
        if (PublishSharedPrefs.getInstance(getActivity()).isNotifIntent() && getActivity().getIntent().getStringExtra("comingFrom") != null && !getActivity().getIntent().getStringExtra("comingFrom").isEmpty() && getActivity().getIntent().getStringExtra("comingFrom").equalsIgnoreCase("notifNoDeepLink")){
            openNotifDetailsPage = true;
            PublishSharedPrefs.getInstance(getActivity()).setNotifIntent(false);
            markAsReadNotification();
            mListener.clearNotificationBadgeCount();
            new WSFirebaseMessagingService(getActivity()).clearNotifications(getActivity());
            String notificationId = getActivity().getIntent().getStringExtra("notificationId");
            List<NotificationModel> allNotificationsList = notificationModelList;
            // The loop does not stop at the first match, so each entry whose id equals the
            // intent's "notificationId" starts its own details activity.
            for (int j = 0;j<allNotificationsList.size();j++){
                if (allNotificationsList.get(j).getNotificationId().equalsIgnoreCase(notificationId)){
                    Intent intent = new Intent(getActivity(),NotificationDetailsActivity.class);
                    intent.putExtra("notification", allNotificationsList.get(j));
                    startActivity(intent);
                }
            }
        }
    }

    public static NotificationFragment newInstance() {
        NotificationFragment fragment = new NotificationFragment();
        return fragment;
    }

    /**
     * Sets every entry whose isRead is "true" to "false" in memory and asks the database to mark
     * the matching keys. A key is "notification_" plus the sent time, so sentTime "123" gives
     * "notification_123". When the fragment is not attached nothing happens, and markAllAsRead is
     * still called when no entry matched.
     */
    public void markAsReadNotification() {
        if (isAdded()) {
            List<String> list = new ArrayList<>();
            if (notificationModelList != null) {
                for (NotificationModel notificationModel : notificationModelList) {
                    if ("true".equals(notificationModel.getIsRead())) {
                        notificationModel.setIsRead("false");
                        list.add("notification_" + notificationModel.getSentTime());
                    }
                }
            }
            WonderDataSource wonderDataSource = new WonderDataSource(getActivity(), "WonderLibraryUserDB");
            wonderDataSource.openDatabase();
            wonderDataSource.markAllAsRead(list);
            wonderDataSource.closeDatabase();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the interface, because parsing and marking
        // call the listener without a null check.
        if (context instanceof NotificationFragment.OnFragmentInteraction)
            mListener = (NotificationFragment.OnFragmentInteraction)context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notification_fragment, container, false);
    }

    /**
     * Reloads from the database after a new notification arrives. The list is cleared and refilled
     * rather than replaced, so the object given to the adapter in initNotification is still the
     * one being updated before notifyDataSetChanged. This needs initNotification to have run,
     * because the adapter and views are created there.
     */
    public void onReceiveNotification() {
        if (isAdded()) {
            WonderDataSource wonderDataSource = new WonderDataSource(getActivity(), "WonderLibraryUserDB");
            wonderDataSource.openDatabase();
            List<String> list = wonderDataSource.queryGeneralDataIds("notification_", null, null);
            if (notificationModelList == null)
                notificationModelList = new ArrayList<>();
            notificationModelList.clear();
            notificationModelList.addAll(getNotificationList(list));
            Collections.reverse(notificationModelList);
            wonderDataSource.closeDatabase();
            adapter.notifyDataSetChanged();
            noNotificationTextView.setVisibility(notificationModelList.isEmpty() ? View.VISIBLE : View.GONE);
            startStopNotificationLoader(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set when the fragment was opened from a notification without a deep link, and used by the
     * next initNotification pass.
     */
    boolean openNotifDetailsPage;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        noDeepLinkIntent = PublishSharedPrefs.getInstance(getActivity()).isNotifIntent();
        notificationRecyclerView = view.findViewById(R.id.notificationRecyclerView);
        notificationLoader = view.findViewById(R.id.notificationLoader);
        noNotificationTextView = view.findViewById(R.id.emptyNotificationTxt);
        notificationRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        notificationRecyclerView.addItemDecoration(new ItemDividerDecoration(getActivity()));
        // onSingleTapUp returns true, so the detector reports true only for a completed single
        // tap, and scrolls or long presses don't open details.
        final GestureDetector mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        notificationRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = childView != null ? recyclerView.getChildAdapterPosition(childView) : RecyclerView.NO_POSITION;
                if (position != RecyclerView.NO_POSITION && mGestureDetector.onTouchEvent(e)) {
                    Intent i = new Intent(getActivity(), NotificationDetailsActivity.class);
                    i.putExtra("notification", notificationModelList.get(position));
                    startActivity(i);
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }
        });

        ItemTouchHelper.SimpleCallback itemTouchHelperCallback =
                new ItemTouchHelper.SimpleCallback(0,
                        ItemTouchHelper.LEFT) {

                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                        return false;
                    }

                    // Overrides the LEFT direction passed to the constructor: adapter rows may be
                    // swiped toward either the start or the end, and any other view holder type
                    // gets no movement at all.
                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        if (viewHolder instanceof NotificationAdapter.ViewHolder) {
                            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                            return makeMovementFlags(0, swipeFlags);
                        }
                        return 0;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        NotificationAdapter.ViewHolder holder = (NotificationAdapter.ViewHolder) viewHolder;
                        adapter.removeItemOnPosition(holder.getAdapterPosition());
                        WonderDataSource wonderDataSource = new WonderDataSource(getActivity(),"WonderLibraryUserDB");
                        wonderDataSource.openDatabase();
                        wonderDataSource.markGeneralDataDeleted("notification_"+holder.getSendTime());
                        wonderDataSource.closeDatabase();
                        noNotificationTextView.setVisibility(notificationModelList.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        ItemTouchHelper.Callback.getDefaultUIUtil().clearView(((NotificationAdapter.ViewHolder) viewHolder).getSwipeLayout());
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                        ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, ((NotificationAdapter.ViewHolder) viewHolder).getSwipeLayout(), dX, dY, actionState, isCurrentlyActive);
                    }

                    @Override
                    public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                                RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                                int actionState, boolean isCurrentlyActive) {
                        ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, ((NotificationAdapter.ViewHolder) viewHolder).getSwipeLayout(), dX, dY, actionState, isCurrentlyActive);
                    }
                };

        // The helper has to be attached before initNotification sets the adapter, so swipes work
        // on the first rows shown.
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(notificationRecyclerView);

        initNotification();
    }

    /**
     * Creates the loader on first use in either branch, so hiding works even if the loader was
     * never shown. Showing passes the "notification" value to the loader.
     */
    public void startStopNotificationLoader(boolean shouldStart) {
        if (shouldStart) {
            if (deepLinkLoader == null) {
                deepLinkLoader = new DeepLinkLoader(getActivity());
            }
            deepLinkLoader.showLoader("notification");
        } else {
            if (deepLinkLoader == null) {
                deepLinkLoader = new DeepLinkLoader(getActivity());
            }
            deepLinkLoader.hideLoader();
        }
    }
}
