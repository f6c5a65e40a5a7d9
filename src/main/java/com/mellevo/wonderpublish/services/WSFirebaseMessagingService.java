package com.mellevo.wonderpublish.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.UserService;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.models.NotificationModel;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.FcmTokenUploadTask;
import com.mellevo.wonderpublish.Utils.NotificationDismissBroadcastReceiver;
import com.mellevo.wonderpublish.Utils.SignOutHelper;
import com.mellevo.wonderpublish.Views.Activity.NewSplashScreen;
import com.mellevo.wonderpublish.Views.PrefManager;
import com.mellevo.wonderpublish.WonderPublishApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two constructors exist: the platform uses the no-argument one, leaving context null, while other
 * code can build an instance with a context to call the public helpers such as handleMessage,
 * clearNotifications and registerDevice.
 */
public class WSFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Set by the one-argument constructor, or set to the service itself in onNewToken;
     * registerDevice and onInstanceIdResult build a PrefManager from it, so it must be non-null
     * before either runs.
     */
    private Context context;
    /**
     * Static, so one manager is shared by every instance and by NotificationImageTask;
     * clearNotifications fills it lazily, while showNotification and the image task overwrite it
     * each time they post.
     */
    private static NotificationManager notificationManager;

    /**
     * Used when the platform creates the service; context stays null until onNewToken fills it.
     */
    public WSFirebaseMessagingService() {
        super();
    }

    /**
     * Lets callers supply the context that PrefManager and the database helpers are built from.
     */
    public WSFirebaseMessagingService(Context context) {
        this.context = context;
    }

    /**
     * Only forwards to the superclass; no stored data is resynced when the server reports dropped
     * messages.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Runs off the main thread, as FirebaseMessagingService delivers messages on a worker thread,
     * which is why handleDataMessage posts signOut to the main looper.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with both a notification block and data uses only the notification's title and
        // body; its data is never handed to handleDataMessage.
        if (remoteMessage.getNotification() != null) {
            if (remoteMessage.getData() != null) {
                showSimpleNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle(),
                        remoteMessage.getSentTime());
            }
        } else {
            if (remoteMessage.getData() != null) {
                // The data map becomes a JSON string here and is parsed again inside
                // handleDataMessage; the FCM send time is passed along and later used as a
                // storage-key suffix.
                handleDataMessage(new JSONObject(remoteMessage.getData()).toString(), remoteMessage.getSentTime());
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("WSFirebaseService","NEW_TOKEN: " + s);
        // When the platform created the service, context is null; falling back to the service
        // itself gives PrefManager and registerDevice a usable context.
        if (context == null) {
            context = this;
        }

        if (context != null){
            PrefManager prefManager = null;
            prefManager = new PrefManager(context);
            // Storing the token as the device id lets registerDevice upload it directly instead of
            // fetching it from Firebase again.
            prefManager.setDeviceID(s);
        }

        // The flag is written by the subscription callbacks, so a failed subscription leaves it
        // false and is retried on the next token.
        if (!PublishSharedPrefs.getInstance(this).isTopicSubscription()){
            subscribeTopics();
        }

        // registerDevice decides whether an upload happens; it returns early when both the
        // registration and subscription flags are already true, or when no user is signed in.
        registerDevice();
    }

    /**
     * Builds a basic auto-cancelling notification that opens NewSplashScreen with the default
     * sound; the builder's channel id is the package name and no channel is created on this path.
     */
    private void showSimpleNotification(String body, String title, long sendTime) {
        Intent intent = new Intent(Mellevo.getInstance().getContext(), NewSplashScreen.class);

        // PendingIntents with an equal intent and request code are matched and reused, so the
        // random request code keeps each notification's intent separate; FLAG_ONE_SHOT lets it
        // fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(Mellevo.getInstance().getContext()
                , new Random().nextInt(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(Mellevo.getInstance().getContext(), getPackageName())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentText(body)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            // The id comes from the shared counter, so each post gets a new id and does not
            // replace an earlier notification.
            manager.notify(NotificationIdGenerator.nextId(), notificationBuilder.build());
        }
    }

    /**
     * Cancels every notification this app has posted and resets the closed-app counter that
     * showNotification increments.
     */
    public void clearNotifications(Context context) {
        // The manager is fetched only when the static field is still empty; a manager stored by
        // any earlier call is reused.
        if (notificationManager == null)
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null){
            notificationManager.cancelAll();
        }
        PrefManager prefManager = new PrefManager(context);
        // Resetting to 0 pairs with the increment in showNotification that runs while the app is
        // not open.
        prefManager.setNotificationAppClosed(0);
    }

    /**
     * Payloads carrying messageType are dispatched by type; the rest are user-facing notifications
     * that are targeted, stored, shown and counted. A JSONException or encoding error is logged
     * and skips the rest of the method.
     */
    private void handleDataMessage(String remoteData, long sendTime) {
        String link;
        try {
            JSONObject object = new JSONObject(remoteData);
            Log.d("WSFirebaseService", "old Notification" + object.toString());
            // Opened for every message; each branch below reaches a closeDatabase call when no
            // exception is thrown.
            WonderDataSource dbUtil = new WonderDataSource(this, "WonderLibraryUserDB");
            dbUtil.openDatabase();
            if (object.has("messageType")) {
                String messageType = object.getString("messageType");
                switch (messageType) {
                    // Deletes the stored notification whose notificationId equals the payload's
                    // "id" field.
                    case "delete":
                        removeNotification(object);
                        break;
                    case "Logout":
                        // An access token of "nil" means no user is signed in, so there is nothing
                        // to sign out of.
                        String authToken = Mellevo.getInstance().getLibraryDb().getAccessToken();
                        if (authToken.equalsIgnoreCase("nil"))
                            break;
                        // A payload carrying this device's own token leaves it signed in; any
                        // other value signs it out, including a missing field, since optString
                        // then returns "" and differs from a real token.
                        if (!authToken.equalsIgnoreCase(object.optString("authenticationTokenString"))) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            // signOut starts an activity, so it is posted to the main looper
                            // instead of running on the messaging thread.
                            handler.post(() -> signOut());
                        }
                        break;
                    case "readingMaterialUpdated":
                        // Reading-material and quiz updates share the library key; sentTime
                        // 1700000000000 gives "dataUpdated_Library_1700000000000", so each message
                        // gets its own row.
                        dbUtil.saveGeneralData("dataUpdated_Library_" +
                        sendTime, object.toString());
                        break;
                    case "quizUpdated":
                        dbUtil.saveGeneralData("dataUpdated_Library_" +
                                sendTime, object.toString());
                        break;
                    // Known resource types are stored per resource; any other or absent resType
                    // falls back to the library key.
                    case "resourceUpdated":
                        boolean isResourceMatched = false;
                        if (object.has("resType")) {
                            String[] resourceType = { "currentaffairs", "jobalerts", "indnotes", "quiz", "indvideos" };
                            for (String resType : resourceType) {
                                // Matching ignores case, but the key uses the lower-case array
                                // value: resType "JobAlerts" with resId "42" is saved as
                                // "dataUpdated_IndependentRes_jobalerts42" and broadcast as
                                // "jobalerts".
                                if (resType.equalsIgnoreCase(object.optString("resType"))) {
                                    // isSeen false marks the stored entry as not yet viewed.
                                    object.put("isSeen", false);
                                    dbUtil.saveGeneralData("dataUpdated_IndependentRes_" +
                                            resType + object.optString("resId"), object.toString());
                                    sendResTypeBroadcast(resType);
                                    isResourceMatched = true;
                                    // Stops at the first match, so only one key and one broadcast
                                    // are produced per message.
                                    break;
                                }
                            }
                            if (!isResourceMatched){
                                dbUtil.saveGeneralData("dataUpdated_Library_" +
                                        sendTime, object.toString());
                            }
                        } else {
                            dbUtil.saveGeneralData("dataUpdated_Library_" +
                                    sendTime, object.toString());
                        }
                        break;
                    // Saved under the store key and announced through LocalBroadcastManager, which
                    // reaches only receivers registered with it inside this process.
                    case "syllabusListChanged":
                        dbUtil.saveGeneralData("dataUpdated_Store_" +
                                sendTime, object.toString());
                        Log.d("WSMessagingService", "Broadcasting message");
                        Intent intent = new Intent("syllabusListChanged");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        break;
                    case "new_message" : {
                            // Joda LocalDate and LocalTime built from millis use the device's
                            // default time zone, so sentTime becomes "dd-MM-yyyy HH:mm" in local
                            // time.
                            LocalDate date = new LocalDate(sendTime);
                            String dateString = date.toString("dd-MM-yyyy");
                            LocalTime time = new LocalTime(sendTime);
                            String timeString = time.toString("HH:mm");
                            object.put("sentTime", dateString + " " + timeString);
                            Intent broadcast = new Intent("CHAT_MESSAGE");
                            Gson gson = new Gson();
                            // For a non-generic type this TypeToken yields the same Type as
                            // NotificationModel.class.
                            Type type = new TypeToken<NotificationModel>() {
                            }.getType();
                            NotificationModel notificationModel = gson.fromJson(object.toString(), type);
                            // putExtra only accepts a Serializable or Parcelable object here, so
                            // NotificationModel is one of these.
                            broadcast.putExtra("addMessage", notificationModel);
                            // An ordered broadcast with no permission: any "CHAT_MESSAGE" receiver
                            // gets it, one at a time by priority, and can abort it. Chat messages
                            // are not written to the database.
                            this.sendOrderedBroadcast(broadcast, null);
                        }
                        break;
                    case "delete_message" : {
                            // Deleted messages carry only "HH:mm" as sentTime, unlike new_message
                            // which also carries the date.
                            LocalTime time = new LocalTime(sendTime);
                            String timeString = time.toString("HH:mm");
                            object.put("sentTime", timeString);
                            Intent broadcast = new Intent("CHAT_MESSAGE");
                            Gson gson = new Gson();
                            Type type = new TypeToken<NotificationModel>() {
                            }.getType();
                            NotificationModel notificationModel = gson.fromJson(object.toString(), type);
                            broadcast.putExtra("deleteMessage", notificationModel);
                            this.sendOrderedBroadcast(broadcast, null);
                        }
                        break;
                    // Unknown types are ignored, but the database is still closed below.
                    default:
                        break;
                }

                dbUtil.closeDatabase();
            } else {
                // messageType not Found
                object.put("sentTime", "" + sendTime);
                // isRead is stored as the string "true", and parseNotifications reads it back as a
                // string.
                object.put("isRead", "true");
                // optString returns "" for a missing key, so writing title and body back
                // guarantees both keys exist in the stored JSON.
                String title = object.optString("title");
                String body = object.optString("body");
                object.put("title", title);
                object.put("body", body);

                // Encoded before the emptiness check; an absent imageUrl encodes to "" and takes
                // the text-only branch. The encoded value goes into the query string at the image
                // path below.
                String imageUrl = URLEncoder.encode(object.optString("imageUrl"), "UTF-8");
                String notificationId = object.optString("id");
                // getString throws when "link" is missing, so such a payload is neither stored nor
                // shown; the exception is caught and logged.
                link = object.getString("link");
                String batchIdentity = object.optString("batchId");
                String bookIdentity = object.optString("bookId");

                // bookId takes precedence over batchId, and the literal string "null" counts as
                // absent; a book not in the user's library drops the notification without storing
                // it.
                if (bookIdentity != null && !bookIdentity.isEmpty() && !bookIdentity.equalsIgnoreCase("null")) {
                    List<String> bookIds = Mellevo.getInstance().getLibraryDb().getUserLibraryBooks();

                    if (bookIds != null && !bookIds.isEmpty()) {
                        boolean matchingBookFound = bookIds.contains(bookIdentity.trim());
                        if (matchingBookFound) {
                            // Passing null as sentTime makes showNotification stamp the current
                            // time instead of the FCM send time.
                            showNotification(imageUrl, title, body, notificationId, link, object, Mellevo.getInstance().getContext(), null);

                        }
                    }
                } else if (batchIdentity != null && !batchIdentity.isEmpty() && !batchIdentity.equalsIgnoreCase("null")) {
                    // Batch-targeted notifications are shown only when the batch id is among the
                    // user's batches.
                    List<String> batchIds = Mellevo.getInstance().getLibraryDb().getUserBatches();
                    if (batchIds != null && !batchIds.isEmpty()) {
                        boolean matchingBatchFound = batchIds.contains(batchIdentity.trim());
                        if (matchingBatchFound) {
                            showNotification(imageUrl, title, body, notificationId, link, object, Mellevo.getInstance().getContext(), null);
                        }
                    }
                } else {
                    // Untargeted notifications are stored here directly, since this path does not
                    // call showNotification.
                    dbUtil.saveGeneralData("notification_" + sendTime, object.toString());

                    if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equalsIgnoreCase("null")) {
                        // The server image URL is built from the notification "id" and the encoded
                        // file name on EndpointRegistry.hostUrlA.
                        String imagePath = String.format(EndpointRegistry.hostUrlA + "funlearn/showImage?id=%s&fileName=%s&imgType=notifications", notificationId, imageUrl);
                        // The download runs in the background and the notification is posted later
                        // in onPostExecute, so the count broadcast below is sent before the image
                        // notification appears.
                        new NotificationImageTask(this, title, body, imagePath, link, notificationId).execute();
                    } else {
                        // This local variable shadows the static field, leaving the shared manager
                        // untouched on this path.
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        Intent intent = new Intent(Mellevo.getInstance().getContext(), NewSplashScreen.class);

                        // Only links containing "mellevo" are opened. Other links fall back to
                        // opening the splash screen with a "comingFrom" marker.
                        if (!link.contains("mellevo"))
                            link = null;
                        // A link that survives the filter becomes the intent's data; otherwise the
                        // "comingFrom" marker is set instead.
                        if (link != null && !link.isEmpty() && !link.equalsIgnoreCase("null"))
                            intent.setData(Uri.parse(link));
                        else
                            intent.putExtra("comingFrom", "Notification");

                        // The notification id travels with the intent on every path so
                        // NewSplashScreen receives it.
                        intent.putExtra("notificationId", notificationId);
                        PendingIntent pendingIntent = PendingIntent.getActivity(Mellevo.getInstance().getContext()
                                , new Random().nextInt(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                        NotificationCompat.Builder notificationBuilder =
                                new NotificationCompat.Builder(Mellevo.getInstance().getContext(), getPackageName())
                                        .setSmallIcon(R.drawable.ic_notif_icon)
                                        .setColor(Mellevo.getInstance().getContext().getResources().getColor(R.color.colorAccent))
                                        .setShowWhen(true)
                                        .setContentTitle(title)
                                        .setAutoCancel(true)
                                        .setContentText(body)
                                        .setPriority(NotificationCompat.PRIORITY_MAX)
                                        .setContentIntent(pendingIntent);

                        // Creating a channel that already exists is a no-op apart from name
                        // updates, so calling this for every notification is harmless; on O and
                        // later the channel's IMPORTANCE_DEFAULT, not PRIORITY_MAX, governs how it
                        // is shown.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String channelId = "YOUR_CHANNEL_ID";
                            NotificationChannel channel = new NotificationChannel(channelId,
                                    "Channel human readable title",
                                    NotificationManager.IMPORTANCE_DEFAULT);
                            notificationManager.createNotificationChannel(channel);
                            notificationBuilder.setChannelId(channelId);
                        }

                        if (notificationManager != null) {
                            notificationManager.notify(NotificationIdGenerator.nextId(), notificationBuilder.build());
                        }
                    }
                }

                // Counts every stored "notification_" row, including ones from earlier messages,
                // and sends the total as a string extra.
                List<String> notifs = dbUtil.queryGeneralDataIds("notification_", null, null);
                Intent intent = new Intent("notificationReceiver");
                intent.putExtra("remainingNumber", "" + notifs.size());
                // Sent with the context's sendBroadcast rather than LocalBroadcastManager, unlike
                // the syllabus update.
                sendBroadcast(intent);
                dbUtil.closeDatabase();

                // Reads "notificationId", while the rest of this branch uses "id"; if the key is
                // missing the JSONException comes after the notification work is done and is only
                // logged.
                Mellevo.getInstance().getLibraryDb().setNotifId(object.getString("notificationId"));
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e("WSFirebaseService", e.getMessage());
        }
    }

    /**
     * Uses the same "notificationReceiver" action as the count broadcast; receivers tell them
     * apart by whether "resType" or "remainingNumber" is present.
     */
    private void sendResTypeBroadcast(String resType) {
        Intent broadcast = new Intent("notificationReceiver");
        broadcast.putExtra("resType", resType);
        this.sendBroadcast(broadcast);
    }

    /**
     * Uploads the FCM token as this user's device, using the stored token when there is one and
     * otherwise fetching it from Firebase asynchronously.
     */
    public void registerDevice() {

        // Skips only when both flags are true; registration done but subscription missing still
        // re-uploads the token.
        if (PublishSharedPrefs.getInstance(this).isDeviceRegistration() && PublishSharedPrefs.getInstance(this).isTopicSubscription())
            return;

        // not logged in
        if (WonderPublishApplication.getInstance().getPreferences().getAccessToken().matches("nil"))
            return;

        // Fetch the token from Firebase when none is stored yet
        PrefManager prefManager = new PrefManager(context);
        // The AtomicReference gives the callback a final holder it can write the fetched token
        // into.
        AtomicReference<String> token = new AtomicReference<>(prefManager.getDeviceID());
        // An empty stored id means no token has been saved yet, so Firebase is asked for one and
        // the upload happens in onInstanceIdResult.
        if (token.get().isEmpty()) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> onInstanceIdResult(token, task));
        }
        else {
            // Success sets the registration flag; failure clears it so the next call to
            // registerDevice tries again.
            new UserService().addDevice(token.get(), true, new ResultListener() {
                @Override
                public void onWSResultSuccess(JSONObject object, int taskCode) {
                    Log.e("WSFirebaseService", "Logged in device add: " + taskCode);
                    Log.e("WSFirebaseService", "Logged in device add: " + object);
                    PublishSharedPrefs.getInstance(WSFirebaseMessagingService.this).setDeviceRegistration(true);

                }

                @Override
                public void onWSResultFailed(String errorString, int taskCode) {
                    Log.e("WSFirebaseService", "Logged in device add: " + taskCode);
                    Log.e("WSFirebaseService", "Logged in device add: " + errorString);

                    PublishSharedPrefs.getInstance(WSFirebaseMessagingService.this).setDeviceRegistration(false);

                }
            });
        }


    }

    /**
     * The shared flag mirrors the subscription result, so a failure lets onNewToken subscribe
     * again later.
     */
    private void onAllTopicSubscribed(Task<Void> task) {
        if (task.isSuccessful()) {
            PublishSharedPrefs.getInstance(this).setTopicSubscription(true);
        } else {
            PublishSharedPrefs.getInstance(this).setTopicSubscription(false);
        }
    }

    /**
     * Same handling as onAllTopicSubscribed, with the task logged; both write the single
     * topic-subscription flag.
     */
    private void onDebugTopicSubscribed(Task<Void> task) {
        Log.d("WSFirebaseService", task.toString());
        if (task.isSuccessful()) {
            PublishSharedPrefs.getInstance(this).setTopicSubscription(true);
        } else {
            PublishSharedPrefs.getInstance(this).setTopicSubscription(false);
        }
    }

    /**
     * QA and STAGING builds subscribe to the debug topic and every other environment to the
     * all-user topic; completion is handled asynchronously by the callbacks.
     */
    public void subscribeTopics() {
        if (Mellevo.environment == Mellevo.Servers.QA || Mellevo.environment == Mellevo.Servers.STAGING) {
            FirebaseMessaging.getInstance().subscribeToTopic("Topic_Debug_User")
                    .addOnCompleteListener(task -> onDebugTopicSubscribed(task));
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("Topic_All_User")
                    .addOnCompleteListener(task -> onAllTopicSubscribed(task));
        }
    }

    /**
     * On failure the registration flag is cleared and FcmTokenUploadTask runs with the stored
     * preferences and the fcmserverkey string resource; on success the token is uploaded like in
     * registerDevice.
     */
    private void onInstanceIdResult(AtomicReference<String> token, Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            Log.w("WSFirebaseService", "getInstanceId failed", task.getException());
            PublishSharedPrefs.getInstance(this).setDeviceRegistration(false);
            FcmTokenUploadTask fcmTask = new FcmTokenUploadTask(WonderPublishApplication.getInstance().getPreferences(),
            Mellevo.getInstance().getContext().getResources().getString(R.string.fcmserverkey), new PrefManager(context));
            fcmTask.execute();
            return;
        }

        // getResult is only read after isSuccessful returned true.
        token.set(task.getResult().getToken());

        Log.d("WSFirebaseService", "Sending Device Id: " + token.get());

        new UserService().addDevice(token.get(), true, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject object, int taskCode) {
                Log.e("WSFirebaseService", "Logged in device add: " + taskCode);
                Log.e("WSFirebaseService", "Logged in device add: " + object);
                PublishSharedPrefs.getInstance(WSFirebaseMessagingService.this).setDeviceRegistration(true);

            }

            @Override
            public void onWSResultFailed(String errorString, int taskCode) {
                Log.e("WSFirebaseService", "Logged in device add: " + taskCode);
                Log.e("WSFirebaseService", "Logged in device add: " + errorString);
                PublishSharedPrefs.getInstance(WSFirebaseMessagingService.this).setDeviceRegistration(false);

            }
        });
    }

    /**
     * Non-static inner class, so it can write the outer static notificationManager and use
     * NotificationIdGenerator; all inputs arrive through the constructor and execute is called
     * without arguments.
     */
    public class NotificationImageTask extends AsyncTask<String, Void, Bitmap> {
        private Context context;
        private String title, body, imageUrl, link, notificationId;

        public NotificationImageTask(Context context, String title, String body, String imageUrl, String link, String notificationId) {
            this.context = context;
            this.title = title;
            this.body = body;
            this.imageUrl = imageUrl;
            this.link = link;
            this.notificationId = notificationId;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap bitmap = null;
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
            } catch (MalformedURLException e) {
                Log.e("WSFirebaseService", "MalformedURLException",e);
            } catch (IOException e) {
                Log.e("WSFirebaseService", "IOException",e);

            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Overwrites the shared static manager.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(context, NewSplashScreen.class);

            // Applies the same single-domain link filter as the text-only branch of
            // handleDataMessage.
            if (!link.contains("mellevo"))
                link = null;
            if (link != null && !link.isEmpty() && !link.equalsIgnoreCase("null"))
                intent.setData(Uri.parse(link));
            else
                intent.putExtra("comingFrom", "Notification");

            intent.putExtra("notificationId", notificationId);
            PendingIntent pendingIntent = PendingIntent.getActivity(context
                    , new Random().nextInt(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // The delete intent tells NotificationDismissBroadcastReceiver which notification id
            // the user swiped away.
            Intent deleteIntent = new Intent(context, NotificationDismissBroadcastReceiver.class);
            deleteIntent.putExtra("notificationId", notificationId);
            Log.d("WSFirebaseService", "Notification Id: " + notificationId);

            // Random request code keeps each dismiss PendingIntent separate from earlier ones.
            PendingIntent deletePendingIntent =
                    PendingIntent.getBroadcast(context, new Random().nextInt(), deleteIntent, PendingIntent.FLAG_IMMUTABLE);

            // bigLargeIcon(null) hides the large icon while the notification is expanded, so the
            // picture is not shown twice.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, context.getPackageName())
                            .setSmallIcon(R.drawable.ic_notif_icon)
                            .setLargeIcon(bitmap)
                            .setColor(context.getResources().getColor(R.color.colorAccent))
                            .setShowWhen(true)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setDeleteIntent(deletePendingIntent)
                            .setStyle(new NotificationCompat.BigPictureStyle()
                                    .bigPicture(bitmap)
                                    .bigLargeIcon(null));

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "YOUR_CHANNEL_ID";
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                notificationBuilder.setChannelId(channelId);
            }

            Notification notification = notificationBuilder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
            }
            if (notificationManager != null) {

                notificationManager.notify(NotificationIdGenerator.nextId(), notificationBuilder.build());

            }

        }
    }

    /**
     * Public targeting entry: sentTime is converted to millis and every text field is decoded by
     * turning "~~" into "," then "~" into ":". The order matters: "a~~b~c" becomes "a,b:c", while
     * the reverse order would turn "~~" into "::".
     */
    public void handleMessage(JSONObject deviceNotification, String bookIds, String batchIds, Context context) {
        String sentTime = null;
        try {
            // If conversion fails or the key is absent, sentTime stays null and showNotification
            // uses the current time.
            if (deviceNotification.has("sentTime")) {
                sentTime = deviceNotification.getString("sentTime");
                sentTime = toMillisString(sentTime);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String imageUrl = deviceNotification.optString("imageUrl").replaceAll("~~", ",");
            imageUrl = imageUrl.replaceAll("~", ":");
            String title = deviceNotification.optString("title").replaceAll("~~", ",");
            title = title.replaceAll("~", ":");
            String body = deviceNotification.optString("body").replaceAll("~~", ",");
            body = body.replaceAll("~", ":");
            String messageType = deviceNotification.optString("messageType");
            String notificationId = deviceNotification.optString("notificationId");

            String link = deviceNotification.optString("link").replaceAll("~~", ",");
            link = link.replaceAll("~", ":");
            String sendTo = deviceNotification.optString("sendTo").replaceAll("~~", ",");
            sendTo = sendTo.replaceAll("~", ":");

            // messageType is compared without case: "all" always shows, "singleuser" matches the
            // stored mobile number, and "batch" and "book" match against the passed
            // comma-separated ids.
            if (messageType.equalsIgnoreCase("all")) {
                showNotification(imageUrl, title, body, notificationId, link, deviceNotification, context, sentTime);

            } else if (messageType.equalsIgnoreCase("singleuser")) {
                // sendTo must equal the stored user mobile, ignoring case.
                if (sendTo.equalsIgnoreCase(PublishSharedPrefs.getInstance(context).getUserMobile())) {
                    showNotification(imageUrl, title, body, notificationId, link, deviceNotification, context, sentTime);
                }
            } else if (messageType.equalsIgnoreCase("batch")) {
                // Multiple targets: sendTo "12, 15" splits into "12" and " 15", each trimmed, and
                // compared with the untrimmed pieces of batchIds; with batchIds "7,15" the second
                // item matches and the notification is shown once before returning.
                if (sendTo.contains(",")) {
                    List<String> items = Arrays.asList(sendTo.split(","));
                    for (int i = 0; i < items.size(); i++) {
                        if (Arrays.asList(batchIds.split(",")).contains(items.get(i).trim())) {
                            showNotification(imageUrl, title, body,notificationId, link, deviceNotification, context, sentTime);
                            return;
                        }
                    }
                } else {
                    // A single target is trimmed and must appear among the comma-separated batch
                    // ids.
                    if (batchIds != null
                            && !batchIds.isEmpty() && Arrays.asList(batchIds.split(",")).contains(sendTo.trim()))
                        showNotification(imageUrl, title, body,notificationId, link, deviceNotification, context, sentTime);
                }
            } else if (messageType.equalsIgnoreCase("book")) {
                // Book targeting follows the batch rules, showing at most once on the first
                // matching id.
                if (sendTo.contains(",")) {
                    List<String> items = Arrays.asList(sendTo.split(","));
                    if (bookIds != null && !bookIds.isEmpty()) {
                        for (int i = 0; i < items.size(); i++) {
                            if (Arrays.asList(bookIds.split(",")).contains(items.get(i).trim())) {
                                showNotification(imageUrl, title, body, notificationId, link, deviceNotification, context, sentTime);
                                return;
                            }
                        }
                    }
                } else {
                    if (bookIds != null
                            && !bookIds.isEmpty() && Arrays.asList(bookIds.split(",")).contains(sendTo.trim()))
                        showNotification(imageUrl, title, body, notificationId, link, deviceNotification, context, sentTime);
                }
            } else {
                // Any other type is logged and dropped.
                Log.d("WSFirebaseService", "No Matching Message Type Found");
                Log.d("WSFirebaseService", "Message Type: " + messageType);
            }

        } catch (Exception e) {
            Log.e("WSFirebaseService", "Error while preparing notification",e);
        }
    }

    /**
     * Stores the notification, posts it (directly or through the image task), broadcasts the
     * stored count and records the id; sentTime is a millisecond string or null.
     */
    private void showNotification(String imageUrl, String title, String body, String notificationId, String link, JSONObject notifModel, Context context, String sentTime) {
        WonderDataSource dbUtil;

        // Defaults to now; a non-numeric sentTime is logged and the current time is kept.
        long sendTime = System.currentTimeMillis();
        if (sentTime != null)
            try {
                sendTime = Long.parseLong(sentTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        try {
            // The storage key is "notification_" plus this time, and removeNotification rebuilds
            // the same key from the stored sentTime.
            notifModel.put("sentTime", "" + sendTime);
            notifModel.put("isRead", "true");

            dbUtil = new WonderDataSource(context, "WonderLibraryUserDB");
            dbUtil.openDatabase();
            dbUtil.saveGeneralData("notification_" + sendTime, notifModel.toString());

            if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equalsIgnoreCase("null")) {

                // The one-argument encode uses the platform default charset, which is UTF-8 on
                // Android.
                imageUrl = URLEncoder.encode(imageUrl);
                String imagePath = String.format(EndpointRegistry.hostUrlA + "funlearn/showImage?id=%s&fileName=%s&imgType=notifications", notificationId, imageUrl);
                // The caller's context is used, so this works even when the instance was not
                // started by the platform.
                new NotificationImageTask(context, title, body,  imagePath, link, notificationId).execute();
            } else {
                // Overwrites the shared static manager before posting.
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Intent intent = new Intent(context, NewSplashScreen.class);

                // This path accepts two domains, while handleDataMessage and the image task accept
                // only "mellevo".
                if (!link.contains("mellevo") && !link.contains("winnersinstitute"))
                    link = null;
                if (link != null && !link.isEmpty() && !link.equalsIgnoreCase("null"))
                    intent.setData(Uri.parse(link));
                else
                    intent.putExtra("comingFrom", "Notification");

                intent.putExtra("notificationId", notificationId);
                PendingIntent pendingIntent = PendingIntent.getActivity(context
                        , new Random().nextInt(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                Intent deleteIntent = new Intent(context, NotificationDismissBroadcastReceiver.class);
                deleteIntent.putExtra("notificationId", notificationId);
                Log.d("WSFirebaseService", "Notification Id: " + notificationId);

                // Counts notifications posted while the app is not open; clearNotifications and
                // signOut reset it to 0. It is incremented only on this text-only branch, and a
                // preference failure is logged without blocking the post.
                try {
                    PrefManager pref = new PrefManager(context);
                    if (!pref.getIsAppOpen()) {
                        pref.setNotificationAppClosed(pref.getNotificationAppClosed() + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                PendingIntent deletePendingIntent =
                        PendingIntent.getBroadcast(context, new Random().nextInt(), deleteIntent, PendingIntent.FLAG_IMMUTABLE);

                // The package name is the builder's channel id until O and later replace it with
                // the created channel.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName());
                builder.setSmallIcon(R.drawable.ic_notif_icon)
                        .setColor(context.getResources().getColor(R.color.colorAccent))
                        .setShowWhen(true)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent)
                        .setDeleteIntent(deletePendingIntent);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "YOUR_CHANNEL_ID";
                    NotificationChannel channel = new NotificationChannel(channelId,
                            "Channel human readable title",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                    builder.setChannelId(channelId);
                }
                Notification notification = builder.build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                }
                if (notificationManager != null) {

                    // Posts the built object that carries the added auto-cancel flag.
                    notificationManager.notify(NotificationIdGenerator.nextId(), notification);

                }
            }

            // The count includes the row just saved above.
            List<String> notifs = dbUtil.queryGeneralDataIds("notification_", null, null);
            Intent intent = new Intent("notificationReceiver");
            intent.putExtra("remainingNumber", "" + notifs.size());
            context.sendBroadcast(intent);

            dbUtil.closeDatabase();

            // Records the last handled notification id in the library database.
            Mellevo.getInstance().getLibraryDb().setNotifId(notificationId);
        } catch (Exception e) {
            Log.e("WSFirebaseService", "Error while sending notification",e);
        }
    }

    /**
     * Finds the first stored notification whose id matches the payload "id", deletes its row and
     * broadcasts "notificationDelete"; no match leaves everything unchanged.
     */
    private void removeNotification(JSONObject model) {
        WonderDataSource dbUtil = new WonderDataSource(this, "WonderLibraryUserDB");
        dbUtil.openDatabase();

        List<String> recentNotifications = dbUtil.queryGeneralDataIds("notification_", null, null);
        List<NotificationModel> notificationModels = parseNotifications(recentNotifications);

        for (int i = 0; i < notificationModels.size(); i++) {
            // optString yields "" for a missing id, so a payload without "id" matches the first
            // stored entry that also lacks a notificationId.
            if (notificationModels.get(i).getNotificationId().equalsIgnoreCase(model.optString("id"))) {
                // The key is rebuilt as "notification_" plus the stored sentTime, matching how
                // rows are saved.
                dbUtil.deleteGeneralData("notification_" + notificationModels.get(i).getSentTime());
                Intent intent = new Intent("notificationDelete");
                this.sendBroadcast(intent);
                break;
            }
        }
    }

    /**
     * A JSONException stops the loop and returns the models parsed so far; text fields get the
     * same "~~" then "~" decoding, and imageUrl is URL-encoded afterwards.
     */
    private List<NotificationModel> parseNotifications(List<String> recentNotifications) {
        List<NotificationModel> models = new ArrayList<>();
        try {
            for (String note : recentNotifications) {
                JSONObject object = new JSONObject(note);
                NotificationModel model = new NotificationModel();
                model.setImageUrl(URLEncoder.encode(object.optString("imageUrl").replaceAll("~~", ",").replaceAll("~", ":")));
                model.setTitle(object.optString("title").replaceAll("~~", ",").replaceAll("~", ":"));
                model.setBody(object.optString("body").replaceAll("~~", ",").replaceAll("~", ":"));
                model.setNotificationId(object.optString("notificationId"));
                model.setLink(object.optString("link").replaceAll("~~", ",").replaceAll("~", ":"));
                model.setSentTime(object.optString("sentTime"));
                model.setIsRead(object.optString("isRead"));
                "true".equals(model.getIsRead());
                models.add(model);
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }
        return models;
    }

    // Converts a server timestamp ("yyyy-MM-dd HH~mm~ss.xxx", IST) to epoch millis, or null if it can't be parsed
    private String toMillisString(String stringTime) {
        // A result of 0 means nothing was parsed, so 0 maps to null.
        long time = 0;
        if (stringTime != null) {
            // Drops the fraction after the first "."; input with no "." makes indexOf return -1
            // and substring throws, which handleMessage catches.
            stringTime = stringTime.substring(0, stringTime.indexOf("."));

            // Turns "HH~mm~ss" into "HH:mm:ss" so the pattern below can parse it.
            stringTime = stringTime.replace("~", ":");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The wall-clock time is read as Asia/Kolkata, so the result does not depend on the
            // device's time zone.
            f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            try {
                time = f.parse(stringTime).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return time == 0 ? null : String.valueOf(time);
    }
    /**
     * Opens SignOutHelper and resets the closed-app notification counter, using the stored context
     * or the service itself.
     */
    private void signOut() {
        Intent intent = new Intent(Mellevo.getInstance().getContext(), SignOutHelper.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context such
        // as this service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        try {
            if (context != null) {
                PrefManager pref = new PrefManager(context);
                pref.setNotificationAppClosed(0);
            } else {
                PrefManager pref = new PrefManager(this);
                pref.setNotificationAppClosed(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Supplies notification ids from 1 upward; the AtomicInteger keeps them distinct between the
     * messaging thread and the main-thread image task. The counter restarts at 0 whenever the
     * process starts.
     */
    static class NotificationIdGenerator {
        private static final AtomicInteger counter = new AtomicInteger(0);

        public static int nextId() {
            return counter.incrementAndGet();
        }
    }

}
