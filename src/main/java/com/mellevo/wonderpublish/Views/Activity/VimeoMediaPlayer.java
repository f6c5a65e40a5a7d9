/*
 * Plays a video page in a WebView and, in portrait, shows a chat for the same resource under it.
 * init reads the comment flags, title and resource id from either a parcelable chapter model or
 * plain string extras, wires the views and runs the first fetch. Newer messages come from
 * getLatestMessages and from "CHAT_MESSAGE" broadcasts; getLatestMessages is called at start, by
 * the refresh button and by a timer that replies reschedule 8 to 13 seconds ahead.
 * getPreviousMessages adds older messages as the list is scrolled up. Paths that add messages edit
 * messageMap and idList together, then updateCurrentMinMaxMessageNo copies the first and last
 * message numbers into the scroll listener, where the next request starts. A message typed here is
 * shown and posted under a "localId_" key until updateLocalMessage swaps in the server copy.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.models.NotificationModel;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.android.wslibrary.api.ChatApi;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.textfield.TextInputEditText;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.EndlessScrollListener;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.KeyboardHeightPopup;
import com.mellevo.wonderpublish.Utils.VimeoVideoReceiver;
import com.mellevo.wonderpublish.Utils.CustomTabActivityHelper;
import com.mellevo.wonderpublish.Views.Adapters.ChatMessageAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the keyboard height listener because the window is told not to resize for the soft
 * keyboard; onKeyboardHeightChanged moves the comment box itself.
 */
public class VimeoMediaPlayer extends BaseActivity implements KeyboardHeightPopup.KeyboardHeightListener {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_vimeo_player;
    }

    public static String EXTRA_URL = "https://www.institute.example/home";

    private static final String TAG = "VimeoMediaPlayer";

    /**
     * When the "chapterDetail" extra is present it supplies the comment flags, title and resource
     * id, and onBackPressed reads its book id for deep-link returns.
     */
    private ChapterElementsModel chapterDetails;
    private boolean isFromDeepLink;
    /**
     * Address that loadVimeoPlayer loads into the WebView; on API level 27 and below it is also
     * checked for "?" and "autoplay=1".
     */
    private String resLink;
    /**
     * Both flags count as enabled only when they equal "on", ignoring case; any other value,
     * including null, means off.
     */
    private String displayComments;
    private String allowComments;
    private String videoResName;
    /**
     * Sent with every chat fetch and outgoing message, so it keys the whole conversation.
     */
    private String videoResId;

    private PublishSharedPrefs sharedPrefs;

    /**
     * Holds currMin and currMax, the lowest and highest message numbers that every fetch and the
     * broadcast gap check read.
     */
    private EndlessScrollListener chatScrollListener;
    private RecyclerView chatMessageRecyclerView;
    private ChatMessageAdapter messageAdapter;
    private ImageButton scrollDownBtn;
    private RelativeLayout testLayout, chatParentLayout;
    private LinearLayout chatBoxLayout;

    private TextInputEditText commentInputText;
    private ImageView sendCommentImageView;
    private Button chatRefreshBtn;

    private CustomTabActivityHelper mCustomTabActivityHelper;

    private static final int TOOLBAR_ITEM_ID = 1;

    private Context mContext;
    /**
     * WebView height used in portrait, set once in init from the screen height and the divisor
     * from screenHeight.
     */
    private int videoHeight;
    private RelativeLayout customPlayerLayout;

    private TextView videoTitle, videoTitleLand;
    /**
     * Replaced rather than reused: cancelGetLatestMsgTimer nulls it and getTimerInstance makes a
     * new one, because a java.util.Timer cannot schedule tasks after cancel.
     */
    private Timer getLatestMsgTimer;
    /**
     * Cleared in loadVimeoPlayer; when true, onResume finishes the activity.
     */
    private boolean isBrowserViewOpened = false;
    private WebView webView;
    private BroadcastReceiver chatMessageReceiver;
    /**
     * Maps message id to message, while idList holds the same ids in display order, oldest first.
     * The adapter reads both, so every change must update the two together and then notify the
     * adapter.
     */
    private HashMap<String, NotificationModel> messageMap = new HashMap<>();
    private List<String> idList = new ArrayList<>();

    InternetConnectionChecker internetConnectionChecker;


    /**
     * Resting Y and Z of the comment box; keyboard moves are measured from initialY, and the box
     * returns to it when the keyboard closes.
     */
    private float initialY, initialZ;
    private KeyboardHeightPopup keyboardHeightProvider;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A setup failure is only logged, so the activity stays open with whatever was set up
        // before the exception.
        super.onCreate(savedInstanceState);
        try {
            init();
        } catch (Exception e) {
            Log.w(TAG, "init method", e);

        }
    }

    /**
     * Fetches chat messages newer than the given message number.
     */
    private void getLatestMessages(final String resId, final int messageNo) {
        // Passes isFromTimer as false, so a non-OK reply shows the "up to date" snackbar; the
        // timer task calls the three-argument form with true.
        try {
            getLatestMessages(resId, messageNo, false);
        } catch (Exception e) {
            Log.w(TAG, "getLatestMessages method", e);

        }

    }

    /**
     * Returns a divisor for the screen height, not a height: 2.6 on screens taller than 1500 px,
     * else 3.0.
     */
    private double screenHeight() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.heightPixels > 1500 ? 2.6 : 3.0;
    }


    /**
     * Everything runs in one try block, so order matters: views are looked up before use, and the
     * comment flags are read before chat visibility and setFullScreen. The scroll listener must
     * exist before the first getLatestMessages call, which reads its currMax.
     */
    private void init() {
        try {


            mContext = this;
            mCustomTabActivityHelper = new CustomTabActivityHelper();

            // Created here but shown only in loadVimeoPlayer when posting is allowed; onResume and
            // onPause attach and detach this activity as its listener.
            keyboardHeightProvider = new KeyboardHeightPopup(this);

            // The stored user name, privileges and access token drive message ownership, the admin
            // flag and receiver registration.
            sharedPrefs = Mellevo.getInstance().getLibraryDb();

            chatMessageRecyclerView = findViewById(R.id.chatMessageRecyclerView);
            customPlayerLayout = findViewById(R.id.customplayerholder);
            chatParentLayout = findViewById(R.id.chatParentLayout);
            chatRefreshBtn = findViewById(R.id.chatRefreshBtn);
            videoTitle = findViewById(R.id.exo_videotitle);
            scrollDownBtn = findViewById(R.id.scrollToLastBtn);
            commentInputText = findViewById(R.id.commentInputText);
            sendCommentImageView = findViewById(R.id.sendCommentImageView);
            chatRefreshBtn = findViewById(R.id.chatRefreshBtn);
            scrollDownBtn = findViewById(R.id.scrollToLastBtn);
            videoTitleLand = findViewById(R.id.exo_videotitle_land);
            chatBoxLayout = findViewById(R.id.chatBoxLayout);
            // Example: a 2400 px tall screen gives 2400 / 2.6 = 923.07, truncated to 923 px; a
            // 1280 px screen gives 1280 / 3.0, which is 426 px.
            videoHeight = (int) (Resources.getSystem().getDisplayMetrics().heightPixels / screenHeight());

            // Posted so the position is read after the first layout pass has placed the box.
            chatBoxLayout.post(() -> initialY = chatBoxLayout.getY());

            chatBoxLayout.post(() -> initialZ = chatBoxLayout.getZ());

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // ADJUST_NOTHING keeps the window from resizing for the keyboard, which is why
            // onKeyboardHeightChanged moves the comment box by hand.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            isFromDeepLink = getIntent().getBooleanExtra("isFromDeepLink", false);
            resLink = getIntent().getStringExtra("resLink");
           chapterDetails =
                    getIntent().getParcelableExtra("chapterDetail");

            // The parcelable model takes precedence over the separate string extras, which let
            // callers open the page without a chapter model.
            if(chapterDetails != null) {
                allowComments = chapterDetails.getAllowComments();
                displayComments = chapterDetails.getDisplayComments();
                videoResName = chapterDetails.getResName();
                videoResId = chapterDetails.getId();
            } else {
                allowComments = getIntent().getStringExtra("allowComments");
                displayComments = getIntent().getStringExtra("displayComments");
                videoResName = getIntent().getStringExtra("videoResName");
                videoResId = getIntent().getStringExtra("videoResId");
            }

            webView = findViewById(R.id.WebView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(false);
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();

            internetConnectionChecker = new InternetConnectionChecker();

            // The chat panel is shown if either display or posting is "on". Later, in
            // setFullScreen and onConfigurationChanged, it stays visible in portrait only.
            if ("on".equalsIgnoreCase(displayComments) || "on".equalsIgnoreCase(allowComments)) {
                if (chatParentLayout != null) {
                    chatParentLayout.setVisibility(View.VISIBLE);
                    chatRefreshBtn.setVisibility(View.VISIBLE);
                }
                videoTitle.setTextColor(getResources().getColor(R.color.black));
            } else {
                if (chatParentLayout != null) {
                    chatParentLayout.setVisibility(View.GONE);
                    chatRefreshBtn.setVisibility(View.GONE);
                }
                // With chat hidden, the player is centered vertically on black and the title turns
                // white.
                customPlayerLayout.setGravity(Gravity.CENTER_VERTICAL);
                customPlayerLayout.setBackgroundColor(Color.BLACK);
                videoTitle.setTextColor(getResources().getColor(R.color.white));
            }

            // Called with isFullScreen false, so it only sizes the WebView for the current
            // orientation and applies the portrait-only chat rule.
            setFullScreen(getResources().getConfiguration().orientation, false);

            // This subclass drops IndexOutOfBoundsException from layout passes; the list is
            // changed from several callbacks.
            WrapContentLinearLayoutManager wrapContentLinearLayoutManager = new WrapContentLinearLayoutManager(this);
            chatMessageRecyclerView.setLayoutManager(wrapContentLinearLayoutManager);
            chatScrollListener = new EndlessScrollListener(wrapContentLinearLayoutManager) {
                @Override
                public void onLastItemVisibilityChanged(boolean isLastItem) {
                    // The jump-to-latest button shows while the last message is scrolled out of
                    // view.
                    scrollDownBtn.setVisibility(isLastItem ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onLoadPreviousMessages(int page, int totalItemsCount, RecyclerView view) {
                    // Scrolling toward the top asks for older messages; the value passed on is the
                    // listener's page number less one.
                    getPreviousMessages(videoResId, page - 1);
                }

                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // Newer messages come through getLatestMessages.
                }
            };

            // Cleared first so this listener alone drives paging and the last-item check.
            chatMessageRecyclerView.clearOnScrollListeners();
            chatMessageRecyclerView.addOnScrollListener(chatScrollListener);
            // Handles chat push broadcasts. It is registered in onResume only for a logged-in user
            // with posting allowed, and unregistered in onPause.
            chatMessageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // The work runs 500 ms later on a Handler bound to the thread calling
                    // onReceive, which is the main thread for a receiver registered this way, so
                    // the list changes on the UI thread.
                    new Handler().postDelayed(() -> {
                        // A "deleteMessage" extra takes priority; otherwise the intent is read as
                        // carrying "addMessage".
                        if (intent.getParcelableExtra("deleteMessage") != null) {
                            NotificationModel notificationModel = intent.getParcelableExtra("deleteMessage");
                            removeMessage(notificationModel);
                            resetGetLatestMsgTimer();
                        } else {
                            NotificationModel notificationModel = intent.getParcelableExtra("addMessage");
                            // Numbers below the current highest are dropped; a number equal to
                            // currMax still reaches addMessage, which does not add a known id
                            // again.
                            if (notificationModel.getChatMessageNo() < chatScrollListener.getCurrMax())
                                return;
                            // Underscores in the sender become spaces unless the user's own name
                            // contains one. Underscores in the text are replaced whenever present,
                            // which matches the local id form built when sending.
                            if (!sharedPrefs.getUserName().contains("_")) {
                                notificationModel.setSender(notificationModel.getSender().replace("_", " "));
                            }
                            if (notificationModel.getMessage().contains("_")) {
                                notificationModel.setMessage(notificationModel.getMessage().replace("_", " "));
                            }


                            // Example: with currMax 40, message 41 differs by 1 and is added
                            // directly. Message 43 differs by 3, so 41 and 42 are missing, and a
                            // fetch from 40 fills the gap instead.
                            if (notificationModel.getChatMessageNo() - chatScrollListener.getCurrMax() > 1) {
                                getLatestMessages(videoResId, chatScrollListener.getCurrMax());
                            } else {
                                addMessage(notificationModel);
                                resetGetLatestMsgTimer();
                            }
                        }
                    }, 500L);
                }
            };

            // The adapter is handed the map and list this activity keeps changing, plus whether
            // the user holds the reset-manager privilege.
            messageAdapter = new ChatMessageAdapter(messageMap, idList, this, sharedPrefs.getUserPrivileges().contains("ROLE_USER_LOGIN_RESET_MANAGER"));
            chatMessageRecyclerView.setAdapter(messageAdapter);

            // The message is shown at once under a local id. addMessage then posts it, and a later
            // server copy replaces it through updateLocalMessage.
            sendCommentImageView.setOnClickListener(v -> {
                if (commentInputText.getText() != null) {
                    String message = commentInputText.getText().toString();
                    // Brackets, braces, percent signs, quotes, commas and bars become spaces and
                    // the ends are trimmed, so input made only of those characters counts as
                    // empty.
                    message = replaceSpecialChars(message);
                    if (!message.isEmpty()) {
                        NotificationModel msgModel = new NotificationModel();
                        // Colons are stored as "~". The local id uses this text with underscores
                        // turned into spaces, which is the key updateLocalMessage and
                        // removeMessage look up. Example: "a_b: c" is shown as "a_b~ c" under id
                        // "localId_a b~ c".
                        msgModel.setMessage(message.replace(":", "~"));
                        msgModel.setMessageId("localId_" + message.replace(":", "~").replace("_", " "));
                        msgModel.setResId(videoResId);
                        msgModel.setSender(sharedPrefs.getUserName());
                        msgModel.setAdminUser(sharedPrefs.getUserPrivileges().contains("ROLE_USER_LOGIN_RESET_MANAGER") + "");
                        // Uses device-local date and time in the "dd-MM-yyyy HH:mm" form the fetch
                        // paths also produce.
                        msgModel.setSentTime(new LocalDate().toString("dd-MM-yyyy") + " " + new LocalTime().toString("HH:mm"));
                        // Numbered one past the highest known, so currMax moves to it once
                        // updateCurrentMinMaxMessageNo sees it as the last row.
                        msgModel.setChatMessageNo(chatScrollListener.getCurrMax() + 1 + "");
                        addMessage(msgModel);
                        commentInputText.setText("");
                        InputMethodManager inputManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(commentInputText.getWindowToken(),
                                0);
                    } else {
                        Toast.makeText(this, "Message can't be empty.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            scrollDownBtn.setOnClickListener(v -> chatMessageRecyclerView.smoothScrollToPosition(idList.size() - 1));

            chatRefreshBtn.setOnClickListener((v) -> {
                customSnackBar.show("Getting new comments...", BaseTransientBottomBar.LENGTH_SHORT);
                getLatestMessages(videoResId, chatScrollListener.getCurrMax());
            });

            // Without a connection the player is not loaded, but the chat fetch below still runs.
            if (internetConnectionChecker.isNetworkConnected(this)) {
                loadVimeoPlayer();
            }

            // The portrait title sits above the chat; in landscape only the overlay title is
            // shown.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                videoTitle.setText(videoResName);
                videoTitleLand.setVisibility(View.GONE);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                videoTitle.setVisibility(View.GONE);
                videoTitleLand.setText(videoResName);

            }


            // First fetch, from the listener's starting currMax; its reply also starts the polling
            // chain through resetGetLatestMsgTimer.
            customSnackBar.show("Getting new comments...", BaseTransientBottomBar.LENGTH_SHORT);
            getLatestMessages(videoResId, chatScrollListener.getCurrMax());
        } catch (Exception e) {
            Log.w(TAG, "init method", e);

        }
    }

    /**
     * Becomes true on the second keyboard callback and stays true; the callback before that is
     * ignored.
     */
    private boolean isFirstTimeKeyBoard = false;

    @Override
    public void onKeyboardHeightChanged(final int height, final int orientation) {
        Log.v(TAG, "onKeyboardHeightChanged");

        onKeyBoardChangeCount = ++onKeyBoardChangeCount;

        // The first callback, count 1, is skipped; from count 2 on, every callback moves the box.
        if (!isFirstTimeKeyBoard && onKeyBoardChangeCount == 2) {
            isFirstTimeKeyBoard = true;
        }

        if (isFirstTimeKeyBoard) {
            try {
                // initialY is captured once, on the first handled callback, and reused for every
                // later offset.
                if (!commentBoxMeasure) {
                    initialY = chatBoxLayout.getY();
                    commentBoxMeasure = true;
                }

                // A height of 0 puts the box back at its resting Y; negative heights below do the
                // same.
                if (height == 0) {
                    chatBoxLayout.setY(initialY);
                    chatBoxLayout.requestLayout();
                } else {
                    if (height < 0) {
                        chatBoxLayout.setY(initialY);
                        chatBoxLayout.requestLayout();
                        return;
                    }

                    // Example: initialY 1500 and a keyboard height of 800 place the box at Y 700,
                    // 800 px higher.
                    float updatedY = (float) (initialY - height);

                    int heightMeasure = chatBoxLayout.getMeasuredHeight();
                    int heighTest = chatBoxLayout.getHeight();
                    chatBoxLayout.setY(updatedY);
                    chatBoxLayout.requestLayout();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set after the first handled keyboard callback so initialY is not re-read there.
     */
    private boolean commentBoxMeasure;
    /**
     * Counts keyboard callbacks until the second one turns on isFirstTimeKeyBoard.
     */
    private int onKeyBoardChangeCount = 0;


    /**
     * For deep-linked entries, opens the book details page for the chapter's book before the
     * normal back handling closes this page; errors are only printed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (isFromDeepLink) {
                Intent intent = new Intent(this, ShopBookDetailsActivity.class);
                intent.putExtra("bookId", chapterDetails.getBookId());
                intent.putExtra("deepLinked", true);
                startActivity(intent);
            }
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the drawable's own bitmap when it is a BitmapDrawable that has one; otherwise draws
     * the drawable into a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        // Drawables with no intrinsic size, such as a plain color reporting -1, get a 1x1 bitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(
                    1,
                    1,
                    Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the passed drawable's bounds to the bitmap's full size as a side
        // effect.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Drops IndexOutOfBoundsException from the base layout pass, so that pass is skipped instead
     * of crashing the app.
     */
    public static class WrapContentLinearLayoutManager extends LinearLayoutManager {

        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }


    /**
     * Cancelling first replaces any pending poll with a fresh one. Each fetch reply and each
     * directly added broadcast message calls this, so polling runs as a chain of single delayed
     * fetches.
     */
    private void resetGetLatestMsgTimer() {
        try {
            cancelGetLatestMsgTimer();
            startGetLatestMsgTimer();
        } catch (Exception e) {
            Log.w(TAG, "resetGetLatestMsgTimer method", e);

        }
    }

    /**
     * getTimerInstance makes a new timer after a cancel; the task fires once, after the random
     * delay.
     */
    private void startGetLatestMsgTimer() {
        try {
            if (getTimerInstance() != null) {
                getLatestMsgTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer's own thread. It skips the fetch after destroy and
                        // passes isFromTimer as true, so an empty poll shows no snackbar.
                        if (!isDestroyed() && chatScrollListener != null) {
                            getLatestMessages(videoResId, chatScrollListener.getCurrMax(), true);
                        }
                    }
                }, getRandomSecondsFrom(8, 13));
            }
        } catch (Exception e) {
            Log.w(TAG, "startGetLatestMsgTimer method", e);

        }
    }

    /**
     * Synchronized on the activity, like addMessage and updateLocalMessage. It first tries the
     * user's own unconfirmed copy, keyed "localId_" plus the text, then the server id; an id found
     * in neither place changes nothing.
     */
    private synchronized void removeMessage(NotificationModel notificationModel) {
        try {
            // The local key is tried only when the sender is the current user, since only that
            // user's messages get local ids here.
            if (messageMap.containsKey("localId_" + notificationModel.getMessage()) &&
                    notificationModel.getSender().equalsIgnoreCase(sharedPrefs.getUserName())) {
                // The index is taken before removal so notifyItemRemoved gets the row's old
                // position.
                int index = idList.indexOf("localId_" + notificationModel.getMessage());
                idList.remove("localId_" + notificationModel.getMessage());
                messageMap.remove("localId_" + notificationModel.getMessage());
                messageAdapter.notifyItemRemoved(index);
            } else if (messageMap.containsKey(notificationModel.getMessageId())) {
                int index = idList.indexOf(notificationModel.getMessageId());
                idList.remove(notificationModel.getMessageId());
                messageMap.remove(notificationModel.getMessageId());
                messageAdapter.notifyItemRemoved(index);
            }

        } catch (Exception e) {
            Log.w(TAG, "removeMessage method", e);

        }
    }

    /**
     * Returns a whole number of seconds, as milliseconds, from min to max inclusive; min must be
     * below max.
     */
    private int getRandomSecondsFrom(int min, int max) {
        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }

        Random r = new Random();
        // Example: (8, 13) calls nextInt(6), which gives 0..5; adding 8 gives 8..13, and
        // multiplying by 1000 gives 8000..13000 ms.
        return ((r.nextInt((max - min) + 1) + min)) * 1000;
    }

    /**
     * The bracket expression is one character class. Space, '[', ']', '{', '}', '%', single and
     * double quotes, comma and '|' each become a space. Example: "{hi, there}" becomes " hi  there
     * ", then "hi  there" after trim.
     */
    private String replaceSpecialChars(String message) {
        message = message.replaceAll("[ \\[ | \\] | { | } | % | ' | \" | , ]", " ").trim();
        return message;
    }

    /**
     * Synchronized with removeMessage and updateLocalMessage on the activity.
     */
    private synchronized void addMessage(NotificationModel notificationModel) {
        try {
            // A server copy of the user's own local message takes that message's row and is not
            // appended.
            if (updateLocalMessage(notificationModel)) return;
            // A known id is not added again, but the min and max are still refreshed below.
            if (!idList.contains(notificationModel.getMessageId())) {
                messageMap.put(notificationModel.getMessageId(), notificationModel);
                idList.add(notificationModel.getMessageId());
                // Only messages typed on this device carry a local id, so only they are posted
                // from here.
                if (notificationModel.getMessageId().contains("localId_")) {
                    sendMessage(notificationModel.getMessage(), videoResId);
                }
                // addMessage appends, so the new row is the last index and the list scrolls to it.
                int index = idList.size() - 1;
                messageAdapter.notifyItemInserted(index);
                chatMessageRecyclerView.scrollToPosition(index);
            }
            // The first and last ids set the listener's range for later fetches.
            updateCurrentMinMaxMessageNo();
        } catch (Exception e) {
            Log.w(TAG, "addMessage method", e);

        }
    }

    /**
     * Keeps link navigation inside the WebView by loading each requested URL itself and reporting
     * it as handled.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    /**
     * Asks the server for messages after messageNo for the resource. A reply with status "OK"
     * merges its chatMessages; any other reply, or a failure, only reschedules the poll.
     */
    private void getLatestMessages(final String resId, final int messageNo, final boolean isFromTimer) {

        try {
            new ChatApi().getLatestMessages(messageNo, resId,
                    new ResultListener() {
                        @Override
                        public void onWSResultSuccess(JSONObject response, int resultCode) {
                            if (response != null && (response.optString("status").
                                    equalsIgnoreCase("OK"))) {

                                // The size before merging shows whether the list was empty, and an
                                // empty list scrolls to the end even if the last row was not
                                // visible.
                                int oldLength = idList.size();


                                // Read before the list grows, so the view follows new messages
                                // only if the user was already at the bottom.
                                boolean isVisible = chatScrollListener.isLastItemVisible();
                                JSONArray responseArray = null;
                                try {
                                    // chatMessages is read as text and parsed into an array;
                                    // unparsable text ends the handler here.
                                    responseArray = new JSONArray(response.optString("chatMessages"));

                                } catch (JSONException e) {
                                    return;
                                }
                                for (int i = 0; i < responseArray.length(); i++) {
                                    JSONObject jsonObject = responseArray.optJSONObject(i);

                                    // Each entry is mapped to a NotificationModel, and only its
                                    // sent time is rebuilt below from dateCreated.
                                    NotificationModel notificationModel = (NotificationModel) BookResponseParser.fromJson(jsonObject.toString(), NotificationModel.class);
                                    // The server text has a space before the time and "~" for
                                    // colons. Turning these into "T" and ":" gives an ISO string
                                    // that DateTime parses in the device's default zone; for
                                    // example "... 10~15~00" becomes "...T10:15:00".
                                    String dateTime = jsonObject.optString("dateCreated");
                                    dateTime = dateTime.replace(" ", "T");
                                    dateTime = dateTime.replace("~", ":");
                                    DateTime dd = new DateTime(dateTime);

                                    // The offset is read from the ISO text of dd, for example
                                    // "2021-03-04T10:15:00.000+05:30". Splitting on ".000"
                                    // leaves "+05:30", so hour is 5 and min is 30. This depends on
                                    // the milliseconds printing as ".000". Note that split takes a
                                    // regex, so the leading dot matches any character.
                                    int hour = Integer.parseInt(dd.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].substring(1).split(":")[0]);
                                    int min = Integer.parseInt(dd.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].substring(1).split(":")[1]);

                                    // The time moves by the zone offset, forward for "+" and back
                                    // for "-". A server time of 10:15 shows as 15:45 on a device
                                    // at +05:30, and as 06:15 at -04:00.
                                    if (dd.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].charAt(0) == '-') {
                                        dd = dd.minusHours(hour);
                                        dd = dd.minusMinutes(min);
                                    } else {
                                        dd = dd.plusHours(hour);
                                        dd = dd.plusMinutes(min);
                                    }
                                    // Formatted as "dd-MM-yyyy HH:mm", the form also used for
                                    // locally sent messages.
                                    notificationModel.setSentTime(new LocalDate(dd).toString("dd-MM-yyyy") + " " + new LocalTime(dd).toString("HH:mm"));
                                    // Otherwise the map entry is replaced and the id appended only
                                    // when new, so repeated fetches refresh messages without
                                    // duplicating rows.
                                    if (!updateLocalMessage(notificationModel)) {
                                        messageMap.put(notificationModel.getMessageId(), notificationModel);
                                        if (!idList.contains(notificationModel.getMessageId()))
                                            idList.add(notificationModel.getMessageId());
                                    }
                                }
                                // A full refresh, since one merge can both replace rows in place
                                // and append new ones.
                                messageAdapter.notifyDataSetChanged();
                                updateCurrentMinMaxMessageNo();
                                // Scrolls when the user was at the bottom or the list started
                                // empty.
                                if (isVisible || oldLength == 0)
                                    chatMessageRecyclerView.scrollToPosition(idList.size() - 1);
                            } else {
                                // A non-OK reply is treated as nothing new, and only a manual
                                // fetch says so.
                                if (!isFromTimer)
                                    customSnackBar.show("The chat is up to date.", BaseTransientBottomBar.LENGTH_SHORT);
                            }
                            // Every handled reply schedules the next poll, keeping the chain
                            // going.
                            resetGetLatestMsgTimer();

                        }

                        // Failures also reschedule, so polling continues after network errors.
                        @Override
                        public void onWSResultFailed(String errorMessage, int resultCode) {
                            resetGetLatestMsgTimer();
                        }
                    });
        } catch (Exception e) {
            Log.w(TAG, "getLatestMessages method", e);

        }
    }

    /**
     * Fetches messages before messageNo in the "back" direction and puts them at the top of the
     * list; failures are reported to the scroll listener through lastRequestFailed.
     */
    private void getPreviousMessages(final String resId, final int messageNo) {
        customSnackBar.show("Getting older comments...", BaseTransientBottomBar.LENGTH_SHORT);
        new ChatApi().getPreviousMessages("back", messageNo, resId,
                new ResultListener() {
                    @Override
                    public void onWSResultSuccess(JSONObject response, int resultCode) {
                        if (response != null) {

                            JSONArray responseArray;
                            try {
                                responseArray = new JSONArray(response.optString("chatMessages"));
                            } catch (JSONException e) {
                                // An unparsable chatMessages string ends the request and is
                                // reported to the listener as failed.
                                if (chatScrollListener != null)
                                    chatScrollListener.lastRequestFailed();
                                return;
                            }

                            int insertedCount = 0;
                            // Walks the reply backward and inserts each new id at index 0, so the
                            // reply's own order sits above the existing rows. Example: reply [m1,
                            // m2, m3] over list [m4] gives [m1, m2, m3, m4].
                            for (int i = responseArray.length() - 1; i >= 0; i--) {
                                JSONObject jsonObject = responseArray.optJSONObject(i);

                                NotificationModel notificationModel = (NotificationModel) BookResponseParser.fromJson(jsonObject.toString(), NotificationModel.class);
                                String dateTime = jsonObject.optString("dateCreated");
                                dateTime = dateTime.replace(" ", "T");
                                dateTime = dateTime.replace("~", ":");
                                DateTime dd = new DateTime(dateTime);

                                // Same offset shift as in getLatestMessages: forward for a "+"
                                // offset, back for "-".
                                int hour = Integer.parseInt(dd.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].substring(1).split(":")[0]);
                                int min = Integer.parseInt(dd.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].substring(1).split(":")[1]);

                                if (dd.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ").split(".000")[1].charAt(0) == '-') {
                                    dd = dd.minusHours(hour);
                                    dd = dd.minusMinutes(min);
                                } else {
                                    dd = dd.plusHours(hour);
                                    dd = dd.plusMinutes(min);
                                }
                                notificationModel.setSentTime(new LocalDate(dd).toString("dd-MM-yyyy") + " " + new LocalTime(dd).toString("HH:mm"));

                                // A server copy of an own local message takes that row in place;
                                // ids already listed only get their map entry refreshed.
                                if (!updateLocalMessage(notificationModel)) {
                                    messageMap.put(notificationModel.getMessageId(), notificationModel);
                                    if (!idList.contains(notificationModel.getMessageId())) {
                                        idList.add(0, notificationModel.getMessageId());
                                        insertedCount++;
                                    }
                                }
                            }
                            // Only ids that were actually added at the top are reported as
                            // inserted.
                            messageAdapter.notifyItemRangeInserted(0, insertedCount);
                            // The new first row lowers currMin for the next page request.
                            updateCurrentMinMaxMessageNo();
                        } else {
                            // Only a null response leads here.
                            customSnackBar.show("No new comments", BaseTransientBottomBar.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onWSResultFailed(String errorMessage, int resultCode) {
                        // On failure the list is left as it is.
                        if (chatScrollListener != null)
                            chatScrollListener.lastRequestFailed();
                    }
                });
    }

    /**
     * Posts the text for the resource and only logs the reply; the row on screen keeps its local
     * id until a server copy arrives and updateLocalMessage swaps it.
     */
    private void sendMessage(String msg, String resId){
        try {

            new ChatApi().sendMessage(resId, msg, new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject response, int resultCode) {
                    Log.e(TAG, "message" + response);
                }

                @Override
                public void onWSResultFailed(String message, int resultCode) {
                    Log.e(TAG, "message" + message);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creates a timer on first use, and again after each cancel sets the field to null.
     */
    private Timer getTimerInstance() {
        if (getLatestMsgTimer == null) {
            getLatestMsgTimer = new Timer();
        }
        return getLatestMsgTimer;
    }

    /**
     * Relaunches this page with the same extras, in both the chapter model and string forms;
     * CLEAR_TOP closes activities above an existing instance of this page.
     */
    private void resetActivity() {
        Intent intent = new Intent(this, VimeoMediaPlayer.class);
        intent.putExtra("isFromDeepLink", isFromDeepLink);
        intent.putExtra("resLink", resLink);
        intent.putExtra("chapterDetail", chapterDetails);
        intent.putExtra("allowComments", allowComments);
        intent.putExtra("displayComments", displayComments);
        intent.putExtra("videoResName", videoResName);
        intent.putExtra("videoResId", videoResId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Cancelling discards the scheduled poll, and nulling the field makes the next start build a
     * new timer.
     */
    private void cancelGetLatestMsgTimer() {
        try {
            if (getLatestMsgTimer != null) {
                getLatestMsgTimer.cancel();
                getLatestMsgTimer = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "cancelGetLatestMsgTimer method", e);

        }
    }

    /**
     * Builds a broadcast to VimeoVideoReceiver carrying the position. The position is also the
     * request code, so each position yields its own PendingIntent, and FLAG_IMMUTABLE stops
     * holders from changing its intent.
     */
    private PendingIntent createPendingIntent(int position) {
        Intent intent = new Intent(getApplicationContext(), VimeoVideoReceiver.class);

        intent.putExtra("Winners Vimeo Videos", position);

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        getApplicationContext(),
                        position,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE);

        return pendingIntent;
    }


    /**
     * Swaps the current user's unconfirmed local message for its server copy without moving its
     * row. It returns true when it did, so callers do not add the message again.
     */
    public synchronized boolean updateLocalMessage(NotificationModel notificationModel) {
        try {

            // All three must hold: the incoming id is a server id, a local entry keyed "localId_"
            // plus the incoming text exists, and the sender matches the user name ignoring case.
            if (!notificationModel.getMessageId().contains("localId_") && messageMap.containsKey("localId_" + notificationModel.getMessage()) &&
                    notificationModel.getSender().equalsIgnoreCase(sharedPrefs.getUserName())) {
                try {
                    Log.i("Notification 4", "from notification change "+notificationModel.getMessage());
                    messageMap.put(notificationModel.getMessageId(), notificationModel);
                    // The server id takes the local id's place in idList, keeping the row
                    // position; then the local entry leaves the map.
                    idList.set(idList.indexOf("localId_" + notificationModel.getMessage()), notificationModel.getMessageId());

                    messageMap.remove("localId_" + notificationModel.getMessage());
                } catch (IndexOutOfBoundsException ioobe) {
                    Log.i(TAG,ioobe.getMessage());
                }
                // True is returned even if the swap hit an index error, so the caller still skips
                // adding the message.
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "updateLocalMessage method", e);

        }
        return false;
    }

    /**
     * Copies the message numbers of the first and last ids into the listener as currMin and
     * currMax. Example: rows numbered 12, 13 and 15 give min 12 and max 15, so the next
     * latest-fetch asks for messages after 15.
     */
    private void updateCurrentMinMaxMessageNo() {
        try {

            // An empty list leaves the listener's range unchanged.
            if (idList == null || idList.isEmpty())
                return;
            String key = idList.get(0);
            if (messageMap.containsKey(key))
                chatScrollListener.setCurrMin(messageMap.get(key).getChatMessageNo());
            key = idList.get(idList.size() - 1);
            if (messageMap.containsKey(key))
                chatScrollListener.setCurrMax(messageMap.get(key).getChatMessageNo());
            Log.e(TAG, "updateCurrentMinMaxMessageNo: max-" + chatScrollListener.getCurrMax() + " min-" + chatScrollListener.getCurrMin());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Exposes processHTML to page JavaScript. It removes the "no-fullscreen-support" marker from
     * the given HTML and reloads the WebView from that text.
     */
    class MyJavaScriptInterface {

        @JavascriptInterface
        public void processHTML(final String html) {

            // process the html as needed by the app
            final String newHtml = html.replace("no-fullscreen-support", "");

            // JavaScript interface calls arrive off the UI thread, so the reload is posted to the
            // WebView.
            webView.post(() -> webView.loadDataWithBaseURL("null", newHtml, "text/html", "UTF-8", "about:blank"));
        }

    }

    /**
     * With isFullScreen true it only locks the requested orientation to the sensor form of the
     * given one. With false, the WebView gets videoHeight in portrait or the full parent height in
     * landscape. Either way, the chat panel is then shown only in portrait with comments enabled.
     */
    private void setFullScreen(int orientation, boolean isFullScreen) {
        try {

            if (isFullScreen) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    webView.getLayoutParams().height = videoHeight;
                    webView.requestLayout();
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    webView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    webView.requestLayout();
                }


            }

            if (sendCommentImageView != null) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT && ("on".equalsIgnoreCase(displayComments) || "on".equalsIgnoreCase(allowComments))) {
                    if (chatParentLayout != null) {
                        chatParentLayout.setVisibility(View.VISIBLE);
                        chatRefreshBtn.setVisibility(View.VISIBLE);
                    }
                    // The comment box position is read again here as the resting place for
                    // keyboard moves.
                    initialY = chatBoxLayout.getY();
                    initialZ = chatBoxLayout.getZ();


                } else {
                    if (chatParentLayout != null) {
                        chatParentLayout.setVisibility(View.GONE);
                        chatRefreshBtn.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the page's full-screen video by laying the page's view over the whole window, and
     * restores the window when it ends.
     */
    private class ChromeClient extends WebChromeClient {

        /**
         * The view shown full screen, or null when none is shown.
         */
        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        /**
         * Requested orientation and system UI flags are saved on show and put back on hide.
         */
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        /**
         * Reverses onShowCustomView: removes the overlay, restores the saved flags and
         * orientation, and tells the page through the callback that full screen has ended.
         */
        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
            // Still in portrait, it then requests sensor landscape; otherwise it sizes the WebView
            // for portrait and applies the chat rule.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setFullScreen(Configuration.ORIENTATION_LANDSCAPE, true);
            } else {
                setFullScreen(Configuration.ORIENTATION_PORTRAIT, false);
            }
        }

        @Override
        public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {
            // A show request while a view is already shown hides the current one and does not show
            // the new view.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            // State is saved before it is changed so onHideCustomView can restore it.
            this.mCustomView = paramView;
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = paramCustomViewCallback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
            getWindow().getDecorView().setSystemUiVisibility(3846);
            // Both branches request sensor landscape.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setFullScreen(Configuration.ORIENTATION_LANDSCAPE, true);
            } else {
                setFullScreen(Configuration.ORIENTATION_LANDSCAPE, true);
            }
        }
    }


    /**
     * Binds the custom tabs service for the visible lifetime; onStop unbinds it.
     */
    @Override
    protected void onStart() {
        try {
            super.onStart();
            mCustomTabActivityHelper.bindCustomTabsService(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            mCustomTabActivityHelper.unbindCustomTabsService(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops polling so no timer task fetches after destroy, and releases the keyboard popup.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelGetLatestMsgTimer();
        keyboardHeightProvider.release();
    }

    /**
     * Tears down a WebView: the player holder is emptied, history and cache are cleared, and a
     * blank page is loaded to stop playback before pause and destroy.
     */
    public void destroyWebView(WebView view) {
        if (view != null) {
            Log.v(TAG, "On Destroy called");
            ((RelativeLayout) findViewById(R.id.customplayerholder)).removeAllViews();
            view.clearHistory();
            view.clearCache(true);
            view.loadUrl("about:blank");
            view.onPause();
            view.removeAllViews();
            view.destroyDrawingCache();
            // pauseTimers pauses layout, parsing and JavaScript timers for every WebView in the
            // process, not only this one.
            view.pauseTimers();
            view.destroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Updates the title and chat visibility for the new orientation
        try {
            super.onConfigurationChanged(newConfig);
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();
            // The hidden action bar and full-screen flag are applied again after the change.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The title swap and resize run only when both title views were found.
                if (videoTitle != null && videoTitleLand != null) {
                    videoTitle.setVisibility(View.GONE);
                    videoTitleLand.setVisibility(View.VISIBLE);
                    videoTitleLand.setText(videoResName);
                    setFullScreen(Configuration.ORIENTATION_LANDSCAPE, false);
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (videoTitle != null && videoTitleLand != null) {
                    videoTitle.setVisibility(View.VISIBLE);
                    videoTitleLand.setVisibility(View.GONE);
                    videoTitle.setText(videoResName);
                    setFullScreen(Configuration.ORIENTATION_PORTRAIT, false);
                }

            }

            // Same chat rule as in setFullScreen, but the comment box position is not re-read
            // here.
            if (sendCommentImageView != null) {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && ("on".equalsIgnoreCase(displayComments) || "on".equalsIgnoreCase(allowComments))) {
                    if (chatParentLayout != null) {
                        chatParentLayout.setVisibility(View.VISIBLE);
                        chatRefreshBtn.setVisibility(View.VISIBLE);
                    }


                } else {
                    if (chatParentLayout != null) {
                        chatParentLayout.setVisibility(View.GONE);
                        chatRefreshBtn.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the keyboard listener, stops polling and unregisters the receiver. If onResume did
     * not register it, unregisterReceiver throws IllegalArgumentException, which is caught and
     * logged.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            keyboardHeightProvider.setKeyboardListener(null);
            cancelGetLatestMsgTimer();
            unregisterReceiver(chatMessageReceiver);
        } catch (Exception e) {
            Log.w(TAG, "onPause method", e);

        }
    }

    /**
     * Reattaches the keyboard listener and restarts polling each time the page returns.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            keyboardHeightProvider.setKeyboardListener(this);
            resetGetLatestMsgTimer();
            // Push messages are received only for a logged-in user, whose access token is not
            // "nil", and only when posting is allowed.
            if (!sharedPrefs.getAccessToken().equalsIgnoreCase("nil") && "on".equalsIgnoreCase(allowComments)) {
                // From API 33 the call takes an export flag, and RECEIVER_NOT_EXPORTED admits only
                // broadcasts sent within this app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(chatMessageReceiver, new IntentFilter("CHAT_MESSAGE"), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.registerReceiver(chatMessageReceiver, new IntentFilter("CHAT_MESSAGE"));
                }
            }
            if (isBrowserViewOpened) {
                finish();
            }
        } catch (Exception e) {
            Log.w(TAG, "onResume method", e);

        }
    }

    /**
     * Starts keyboard tracking when posting is allowed, then loads resLink in the WebView.
     */
    private void loadVimeoPlayer() {
        try {
            if ("on".equalsIgnoreCase(allowComments)) {
                initialY = chatBoxLayout.getY();
                initialZ = chatBoxLayout.getZ();
                // Posted so the popup is shown after the player layout has been attached.
                customPlayerLayout.post(() -> keyboardHeightProvider.show());
            }

            // On API level 27 and below the WebView is set up here: links stay in the view, media
            // may start without a user gesture, cookies are refused and a fixed user agent is
            // sent. Newer levels keep only the settings from init.
            if (Build.VERSION.SDK_INT <= 27) {
                isBrowserViewOpened = false;
                webView.setWebViewClient(new MyBrowser());
                webView.setWebChromeClient(new WebChromeClient());
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setAllowFileAccess(false);
                webSettings.setAppCacheEnabled(true);
                webView.setOverScrollMode(WebView.OVER_SCROLL_IF_CONTENT_SCROLLS);
                webSettings.setMediaPlaybackRequiresUserGesture(false);
                webSettings.setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");

                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
                CookieManager.getInstance().setAcceptCookie(false);

                // Autoplay and player options are appended, after "?" or "&", only when resLink
                // does not already request autoplay.
                if (!resLink.contains("autoplay=1")) {
                    webView.loadUrl(resLink + (resLink.contains("?") ? "&" : "?") + "autoplay=1&color=E53935&loop=0");
                } else {
                    webView.loadUrl(resLink);
                }

            } else {
                isBrowserViewOpened = false;

                webView.loadUrl(resLink);
            }
        } catch (Exception e) {
            Log.w(TAG, "loadVimeoPlayer method", e);

        }
    }
}
