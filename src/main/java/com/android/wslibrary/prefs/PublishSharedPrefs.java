/*
 * Stores the signed-in user's session, profile, playback state and cached server data in one
 * private SharedPreferences file named "WonderPublishSP", through a single shared instance.
 * getInstance must run before any other call: it opens the file and loads a few values into
 * fields. isFirstRun, getAccessToken and getGoogleAccountName return those cached fields, while
 * most other getters read the file directly, so the matching setters write both. Structured values
 * are kept as strings: comma lists, HashMap.toString text, Gson JSON maps and JSON arrays, each
 * rebuilt on every read and rewritten on every change. clearAll empties the file, resets the
 * cached fields and deletes stored user books and chapters.
 */
package com.android.wslibrary.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.security.Encryption;
import com.android.wslibrary.models.ChapterElementsModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All access goes through getInstance because the constructor is private; the object created on
 * the first call is returned to every later caller.
 */
public class PublishSharedPrefs {
    /**
     * Set lazily on the first getInstance call and kept for the life of the process; getInstance
     * does no locking when it creates it.
     */
    private static PublishSharedPrefs instance;
    private Context context = null;
    private SharedPreferences prefs = null;
    /**
     * Static and overwritten by every SVG and read-image flag call with the chapter stage passed
     * in; it only serves to build the preference key for that same call.
     */
    private static String lastReadKey;

    /**
     * Values copied from the file in getInstance. Of these, only accessToken, firstRun and
     * googleAccountName are ever returned by a getter. The rest are updated by setters but read
     * back from prefs, so the file is what counts for them.
     */
    private String acceptedTouVersion;
    private String latestTouVersion;
    private Boolean userPermStorage;
    private Boolean userPermSms;
    private String accessToken;
    private String siteId;
    private Boolean bookHistoryValid;
    private Boolean firstRun;
    private String keys;
    private String userName;
    private String userEmail;
    private String userMobile;
    private String userImage;
    private String userId;
    private String googleAccountName;
    private String pendingApiRequests;

    /**
     * Stores only the context; prefs stays null until getInstance assigns it, so an object built
     * any other way could not read or write.
     */
    private PublishSharedPrefs(Context context) {
        this.context = context;
    }

    /**
     * Records when the access token was last saved, using formatNow's pattern; getTokenStoredDate
     * reads this back as plain text.
     */
    private void saveTokenStoredDate() {
        prefs.edit().putString("tokenStoredDate", formatNow()).commit();
    }

    /**
     * Uses the device's local time with pattern day-month-year then 24-hour time, for example
     * two-digit day and month, four-digit year, then HH:mm:ss, joined as "dd-MM-yyyy HH:mm:ss".
     */
    private String formatNow() {
        LocalDateTime dt = LocalDateTime.now();
        DateTimeFormatter dtf = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss");
        return dt.toString(dtf);
    }

    /**
     * The context argument is used only on the first call; later calls return the existing
     * instance and ignore it. The "nil" default for the token is the logged-out value that
     * clearAccessToken restores and addSeenResource tests for.
     */
    public static PublishSharedPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new PublishSharedPrefs(context);
            // MODE_PRIVATE keeps the file readable only by this app's user id.
            instance.prefs = context.getSharedPreferences("WonderPublishSP", Context.MODE_PRIVATE);
            instance.acceptedTouVersion = instance.prefs.getString("acceptedTOUVersion", "invalid");
            instance.latestTouVersion = instance.prefs.getString("latestTOUVersion", "unknown");
            instance.userPermStorage = instance.prefs.getBoolean("userPermStorage", false);
            instance.userPermSms = instance.prefs.getBoolean("userPermSMS", false);
            instance.accessToken = instance.prefs.getString("AccessToken", "nil");
            instance.siteId = instance.prefs.getString("SiteId", "1");
            instance.bookHistoryValid = instance.prefs.getBoolean("bookHistoryValid", false);
            instance.firstRun = instance.prefs.getBoolean("firstrun", true);
            instance.keys = instance.prefs.getString("keys", "nil");
            instance.userImage = instance.prefs.getString("UserImage", "");
            instance.userId = instance.prefs.getString("UserId", "");
            instance.googleAccountName = instance.prefs.getString("googleAccountName", null);
            instance.pendingApiRequests = instance.prefs.getString("pendingAPIRequests", "");
        }
        return instance;
    }

    public void setTopicSubscription(boolean flag) {
        prefs.edit().putBoolean("TopicSubscription", flag).commit();
    }

    public boolean isTopicSubscription() {
        return prefs.getBoolean("TopicSubscription", false);
    }

    /**
     * Reads the file rather than the cached field, and uses "" as the default, while getInstance
     * loads the field with "nil" when the key is missing.
     */
    public String getKeys() {
        return instance.prefs.getString("keys", "");
    }

    /**
     * The secure-value methods read keys through getKeys on each call, so a value must be set here
     * before encrypting and decrypting will use it.
     */
    public void setKeys(String keys) {
        prefs.edit().putString("keys", keys).commit();

        instance.keys = keys;
    }

    // The "hshd" value is stored encrypted with the saved keys and the given salt.
    public String getSecureValue(String salt) {
        // When Encryption.getDefault returns null or nothing is stored, the stored text is
        // returned as is, which is "" when the key is absent. Otherwise the result of
        // decryptOrNull is returned. The salt must match the one passed to setSecureValue, because
        // both calls build their Encryption object from getKeys, the salt and a new 16-byte array.
        String storedValue = prefs.getString("hshd", "");
        return Encryption.getDefault(getKeys(), salt, new byte[16]) != null && !storedValue.isEmpty() ? Encryption.getDefault(getKeys(), salt, new byte[16]).decryptOrNull(storedValue) : storedValue;
    }

    public void setSecureValue(String value, String salt) {
        // Null, empty and the literal text "null" (any case) are ignored, as is any call where
        // Encryption.getDefault returns null. If encryptOrNull returns null, nothing is written.
        // In each of these cases the previously stored value stays in place.
        if (Encryption.getDefault(getKeys(), salt, new byte[16]) != null && value != null && !value.isEmpty() && !value.equalsIgnoreCase("null")) {
            String encryptedValue = Encryption.getDefault(getKeys(), salt, new byte[16]).encryptOrNull(value);
            if (encryptedValue != null) {
                prefs.edit().putString("hshd", encryptedValue).commit();
            }
        }
    }

    /**
     * Returns the cached field, which is true on a fresh install, stays so until
     * setFirstRun(false), and is set to true again by clearAll.
     */
    public boolean isFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        prefs.edit().putBoolean("firstrun", firstRun).commit();

        instance.firstRun = firstRun;
    }

    /**
     * Returns the cached token, or "nil" after a clear or on a fresh install. Only this read is
     * guarded by the instance lock.
     */
    public String getAccessToken() {
        synchronized (this) {
            return accessToken;
        }
    }

    public void setMigrationPasswordSet(boolean migrationPasswordSet) {
        prefs.edit().putBoolean("migrationPasswordSet", migrationPasswordSet).commit();
    }

    /**
     * Saving a token also stamps tokenStoredDate with the current time. The log call runs at error
     * level on every update.
     */
    public void setAccessToken(String accessToken) {
        prefs.edit().putString("AccessToken", accessToken).commit();
        saveTokenStoredDate();
        Log.e("WonderPublish: ", "Update Access Token");
        instance.accessToken = accessToken;
    }

    /**
     * Restores the "nil" sentinel in both the file and the cache and sets the "Data" key to "nil".
     * tokenStoredDate is left as it was.
     */
    public void clearAccessToken() {
        prefs.edit().putString("AccessToken", "nil").commit();
        prefs.edit().putString("Data", "nil").commit();
        Log.e("WonderPublish: ", "Clear Access Token");
        instance.accessToken = "nil";
    }

    /**
     * Clears every key in the file, including keys, the encrypted value, logs and cached maps. It
     * then resets the three fields that getters return directly, so those getters match the
     * emptied file. Afterwards it opens the user database through Mellevo's context, clears books
     * and chapters, and closes it.
     */
    public void clearAll() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        instance.accessToken = "nil";
        instance.firstRun = true;
        instance.googleAccountName = null;
        WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
        dataSource.clearUserBooks();
        dataSource.clearBookChapters();
        dataSource.closeDatabase();
    }

    /**
     * Defaults to true when the flag has never been written, unlike most flags here, which default
     * to false.
     */
    public boolean isMigrationPasswordSet() {
        return instance.prefs.getBoolean("migrationPasswordSet", true);
    }

    public String getUserName() {
        return instance.prefs.getString("UserName", "");
    }


    public void setUserName(String userName) {
        prefs.edit().putString("UserName", userName).commit();
        Log.e("WonderPublish: ", "Update Username to " + userName);
        instance.userName = userName;
    }

    public void setUserLocation(String userLocation) {
        Log.e("WonderPublish: ", "Update Location to " + userLocation);
        prefs.edit().putString("UserLocation", userLocation).commit();
    }

    public String getUserLocation() {
        return instance.prefs.getString("UserLocation", "");
    }

    public String getUserEmail() {
        return instance.prefs.getString("UserEmail", "");
    }

    /**
     * The log runs before normalising, so it shows the raw argument. Null, empty and "null" in any
     * case are all stored as "".
     */
    public void setUserEmail(String userEmail) {
        Log.e("WonderPublish: ", "Update Useremail to " + userEmail);
        if (userEmail == null || userEmail.isEmpty() || userEmail.equalsIgnoreCase("null"))
            userEmail = "";
        prefs.edit().putString("UserEmail", userEmail).commit();
        instance.userEmail = userEmail;
    }

    public String getUserMobile() {
        return instance.prefs.getString("UserMobile", "");
    }

    /**
     * Same normalisation as setUserEmail, except that here the cleaned value is what gets logged.
     */
    public void setUserMobile(String userMobile) {
        String cleanedMobileNumber = userMobile;
        if (cleanedMobileNumber == null || cleanedMobileNumber.isEmpty() || cleanedMobileNumber.equalsIgnoreCase("null"))
            cleanedMobileNumber = "";
        prefs.edit().putString("UserMobile", cleanedMobileNumber).commit();
        Log.e("WonderPublish: ", "Update Usermobile to " + cleanedMobileNumber);
        instance.userMobile = cleanedMobileNumber;
    }

    public void setUserImage(String userImage) {
        prefs.edit().putString("UserImage", userImage).commit();
        Log.e("WonderPublish: ", "Update UserImage to " + userImage);
        instance.userImage = userImage;
    }

    public String getUserImage() {
        return instance.prefs.getString("UserImage", "");
    }

    public String getUserId() {
        return instance.prefs.getString("UserId", "");
    }

    public void setUserId(String userId) {
        prefs.edit().putString("UserId", userId).commit();
        Log.e("WonderPublish: ", "Update UserId to " + userId);
        instance.userId = userId;
    }

    /**
     * Defaults to 0 when no quality has been chosen.
     */
    public int getUserPreferredVideoQuality() {
        return prefs.getInt("user_preferred_video_quality", 0);
    }

    public void setUserPreferredVideoQuality(int quality) {
        prefs.edit().putInt("user_preferred_video_quality", quality).commit();
    }

    public String getVideoResumePosition() {
        return prefs.getString("video_resume_position", "");
    }

    /**
     * The map is stored as HashMap.toString text, such as "{a=1200, b=300}". Parsing splits on
     * commas, so "{a=1200" gives key "a" and value 1200, and " b=300}" gives key "b" and value 300
     * once the braces and spaces are stripped. Ids are expected to contain no commas. Any parse or
     * unboxing error is caught and logged, and nothing is written.
     */
    public void saveVideoResumePosition(Long position, String id) {
        try {
            // Calls with an empty id or a non-positive position change nothing. A null id or
            // position throws inside the try, so it is logged instead.
            if (!id.isEmpty() && position > 0) {
                String resumeString = "";
                HashMap<String, Long> videoResumePositionMap = new HashMap<>();
                if (!getVideoResumePosition().isEmpty()) {
                    resumeString = getVideoResumePosition();
                    String[] resumeStringParse = resumeString.split(",");
                    for (int i = 0; i < resumeStringParse.length; i++) {
                        String videoId = resumeStringParse[i];
                        int index = videoId.lastIndexOf("=");
                        String videoIdResumeTimeString = videoId.substring(0, index);
                        String videoIdResumeTime = videoId.substring(index).replace("=", "");
                        videoResumePositionMap.put(videoIdResumeTimeString.replace("{", "").trim(), Long.valueOf(videoIdResumeTime.replace("}", "").trim()));
                    }
                    if (!videoResumePositionMap.isEmpty()) {
                        // Overwrites any earlier position for this id. The rebuilt map is written
                        // back in the same toString form that the parser above expects.
                        videoResumePositionMap.remove(id);
                        videoResumePositionMap.put(id, position);
                        prefs.edit().putString("video_resume_position", videoResumePositionMap.toString()).commit();
                    }
                } else {
                    videoResumePositionMap.put(id, position);
                    prefs.edit().putString("video_resume_position", videoResumePositionMap.toString()).commit();
                }
            }
        } catch (Exception e) {
            Log.e("WPSharedPrefs", "Exception while saving video resume position", e);
        }
    }

    public String getSelectedSyllabus() {
        return prefs.getString("selectedSyllabus", "");
    }

    public void setDeviceRegistration(boolean deviceRegistration) {
        prefs.edit().putBoolean("DeviceRegistration", deviceRegistration).commit();
    }

    public boolean isDeviceRegistration() {
        return prefs.getBoolean("DeviceRegistration", false);
    }

    public void setUserLangPref(String userLangPref) {
        prefs.edit().putString("userLangPref", userLangPref).commit();
    }

    public String getUserLangPref() {
        return instance.prefs.getString("userLangPref", "en");
    }

    public void setLiveVideos(String liveVideos) {
        prefs.edit().putString("liveVideos", liveVideos).commit();
    }

    public String getLiveVideos() {
        return prefs.getString("liveVideos", "");
    }

    public void setLatestReleaseBooks(String latestReleaseBooks) {
        prefs.edit().putString("LatestReleaseBooks", latestReleaseBooks).commit();
    }

    public String getLatestReleaseBooks() {
        return prefs.getString("LatestReleaseBooks", "");
    }

    public void setBannerDetails(String bannerDetails) {
        prefs.edit().putString("BannerDetails", bannerDetails).commit();
    }

    public String getBannerDetails() {
        return prefs.getString("BannerDetails", "");
    }

    /**
     * Flags are stored per chapter stage under the key stage + "_SVG_UPDATED" and default to false
     * when never set.
     */
    public boolean hasSvgUpdated(String chapterStage) {
        lastReadKey = chapterStage;
        return prefs.getBoolean(lastReadKey + "_SVG_UPDATED", false);
    }

    public void setSvgUpdated(String chapterStage, boolean updated) {
        lastReadKey = chapterStage;
        prefs.edit().putBoolean(lastReadKey + "_SVG_UPDATED", updated).commit();
    }

    /**
     * The read-image flag defaults to true when it has never been stored for the stage, the
     * opposite of the SVG flag.
     */
    public boolean hasReadImage(String chapterStage) {
        lastReadKey = chapterStage;
        return prefs.getBoolean(lastReadKey + "_READ_IMAGE", true);
    }

    public void setReadImageFlag(String chapterStage, boolean updated) {
        lastReadKey = chapterStage;
        prefs.edit().putBoolean(lastReadKey + "_READ_IMAGE", updated).commit();
    }

    public void setNotifIntent(boolean status) {
        if (status)
            prefs.edit().putBoolean("notifIntent", true).commit();
        else
            prefs.edit().putBoolean("notifIntent", false).commit();
    }

    public boolean isNotifIntent() {
        return prefs.getBoolean("notifIntent", false);
    }

    /**
     * Returns a new empty map when nothing is stored; otherwise Gson rebuilds the JSON object
     * written by putVimeoThumbNail.
     */
    public HashMap<String, String> getVimeoThumbNails() {
        String mapString = prefs.getString("vimeoThumbNails", "");
        if (mapString == null || mapString.isEmpty())
            return new HashMap<>();
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        return new Gson().fromJson(mapString, type);
    }

    /**
     * Read-modify-write: the whole JSON map is parsed, one entry is added or replaced, and the
     * whole map is rewritten. In the empty case the file ends with a single-entry map, because the
     * first write of "" is replaced by the second commit.
     */
    public void putVimeoThumbNail(String key, String url) {
        String mapString = prefs.getString("vimeoThumbNails", "");

        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        if (mapString != null && !mapString.isEmpty()) {
            HashMap<String, String> map = new Gson().fromJson(mapString, type);
            map.put(key, url);
            prefs.edit().putString("vimeoThumbNails", new Gson().toJson(map)).commit();
        } else {
            prefs.edit().putString("vimeoThumbNails", "").commit();
            HashMap<String, String> map = new HashMap<>();
            map.put(key, url);
            prefs.edit().putString("vimeoThumbNails", new Gson().toJson(map)).commit();
        }
    }

    public int getNotifId() {
        return prefs.getInt("notifId", 0);
    }

    /**
     * Null, empty and "null" are ignored. Any other text must parse as a decimal int, or
     * Integer.valueOf throws NumberFormatException to the caller.
     */
    public void setNotifId(String notifId) {
        if (notifId != null && !notifId.isEmpty() && !notifId.equalsIgnoreCase("null"))
            prefs.edit().putInt("notifId", Integer.valueOf(notifId)).commit();
    }

    public String getSeenResources() {
        return instance.prefs.getString("seenResources", "");
    }

    /**
     * URLs are kept as one string wrapped in commas, such as ",a,b,", so the contains check
     * matches whole entries only. Adding "a" to an empty store gives ",a,"; adding "b" then gives
     * ",a,b,". A URL that already ends in a comma is appended without a second comma. Nothing is
     * recorded while the token is "nil" or the URL is empty.
     */
    public void addSeenResource(String url) {
        if (!getSeenResources().contains("," + url + ",") && url.length() > 0 && !getAccessToken().equalsIgnoreCase("nil")) {
            String pUrl = url;
            if (getSeenResources().isEmpty()) {
                pUrl = "," + pUrl + ",";
            } else {
                if (pUrl.charAt(pUrl.length() - 1) != ',') {
                    pUrl = getSeenResources() + pUrl + ",";
                } else {
                    pUrl = getSeenResources() + pUrl;
                }
            }
            prefs.edit().putString("seenResources", pUrl).commit();
        }
    }

    public String getSiteMst() {
        return prefs.getString("siteMst", "");
    }

    public void setSiteMst(String siteMst) {
        prefs.edit().putString("siteMst", siteMst).commit();
    }

    public String getAppVersion() {
        return instance.prefs.getString("appVersion", "");
    }

    public void setAppVersion(String appVersion) {
        prefs.edit().putString("appVersion", appVersion).commit();
    }

    public String getPlayStoreVersion() {
        return instance.prefs.getString("playStoreVersion", "");
    }

    public void setPlayStoreVersion(String playStoreVersion) {
        prefs.edit().putString("playStoreVersion", playStoreVersion).commit();
    }

    public String getCurrentAudioTrack() {
        return prefs.getString("current_audio_track", "");
    }

    /**
     * Changing the track also resets the playback speed: clearing the track with "" clears the
     * speed, and any other track sets it to "NORMAL". A null track is written first and then
     * throws on isEmpty.
     */
    public void setCurrentAudioTrack(String audioTrack) {
        prefs.edit().putString("current_audio_track", audioTrack).commit();
        if (audioTrack.isEmpty())
            setCurrentAudioSpeed("");
        else
            setCurrentAudioSpeed("NORMAL");
    }

    public String getCurrentAudioTrackVimeoId() {
        return prefs.getString("current_audio_track_vimeo_id", "");
    }

    /**
     * Follows the same speed-reset rule as setCurrentAudioTrack, keyed on the video id.
     */
    public void setCurrentAudioTrackVimeoId(String videoId) {
        prefs.edit().putString("current_audio_track_vimeo_id", videoId).commit();
        if (videoId.isEmpty())
            setCurrentAudioSpeed("");
        else
            setCurrentAudioSpeed("NORMAL");
    }

    public String getCurrentAudioSpeed() {
        return prefs.getString("current_audio_speed", "");
    }

    public void setCurrentAudioSpeed(String speed) {
        prefs.edit().putString("current_audio_speed", speed).commit();
    }

    /**
     * When no link is stored this parses "", so it returns an empty Uri rather than null.
     */
    public Uri getDeepLink() {
        return Uri.parse(prefs.getString("deepLink", ""));
    }

    public void setDeepLink(Uri deepLink) {
        if (deepLink != null)
            prefs.edit().putString("deepLink", deepLink.toString()).commit();
        else
            prefs.edit().putString("deepLink", "").commit();
    }

    public String getLoginWith() {
        return instance.prefs.getString("loginWith", "");
    }

    public void setLoginWith(String loginWith) {
        prefs.edit().putString("loginWith", loginWith).commit();
    }

    public boolean isUserPermStatus() {
        return instance.prefs.getBoolean("userPermStatus", false);
    }

    public void setUserPermStatus(boolean userPermStatus) {
        prefs.edit().putBoolean("userPermStatus", userPermStatus).commit();
    }

    /**
     * Null is stored as "", which getQuizInstructionJson treats as no instructions.
     */
    public void setQuizInstructionJson(JSONObject instructJsonObj) {
        if (instructJsonObj != null)
            prefs.edit().putString("quizInstructionJSON", instructJsonObj.toString()).commit();
        else
            prefs.edit().putString("quizInstructionJSON", "").commit();
    }

    /**
     * Stored text that is missing or not valid JSON both give a new empty JSONObject, so callers
     * never receive null.
     */
    public JSONObject getQuizInstructionJson() {
        if (!prefs.getString("quizInstructionJSON", "").isEmpty()) {
            try {
                return new JSONObject(prefs.getString("quizInstructionJSON", ""));
            } catch (JSONException e) {
                Log.d("WPSharedPrefs", "Exception while getting quiz instruction json", e);
            }
        }
        return new JSONObject();
    }

    public String getUserPrivileges() {
        return instance.prefs.getString("userPrivileges", "");
    }

    public void setUserPrivileges(String userPrivileges) {
        prefs.edit().putString("userPrivileges", userPrivileges).commit();
    }

    /**
     * Updates both the file and the cached field; getGoogleAccountName returns the field, which is
     * null until this is called and again after clearAll.
     */
    public void setGoogleAccountName(String googleAccountName) {
        prefs.edit().putString("googleAccountName", googleAccountName).commit();
        instance.googleAccountName = googleAccountName;
    }

    public String getGoogleAccountName() {
        return instance.googleAccountName;
    }

    public void setUserMigration(boolean userMigration) {
        prefs.edit().putBoolean("userMigration", userMigration).commit();
        Log.e("WonderPublish: ", "Update Username to " + userMigration);
    }

    public String getDeviceId() {
        return prefs.getString("deviceID", "");
    }

    /**
     * Returns a mutable ArrayList built from a comma split; an empty stored value gives an empty
     * list. String.split drops trailing empty pieces, so "a,b," gives two entries, but "a,,b"
     * keeps an empty middle one.
     */
    public List<String> getUserLibraryBooks() {
        String userLibraryBooks = prefs.getString("userLibraryBooks", "");
        if (!userLibraryBooks.isEmpty()) {
            return new ArrayList<>(Arrays.asList(userLibraryBooks.split(",")));
        } else
            return new ArrayList<>();
    }

    public void setUserLibraryBooks(String userLibraryBooks) {
        prefs.edit().putString("userLibraryBooks", userLibraryBooks).commit();
    }

    /**
     * Expects "yyyy-MM-dd" text. A missing key parses "" and fails, so both absent and malformed
     * values return null.
     */
    public LocalDate getApiCallDate() {
        try {
            return LocalDate.parse(prefs.getString("APICallDate", ""), DateTimeFormat.forPattern("yyyy-MM-dd"));
        } catch (Exception e) {
            return null;
        }
    }

    public void setUserLastReadBook(String userLastReadBook) {
        prefs.edit().putString("userLastReadBook", userLastReadBook).commit();
    }

    public String getUserLastReadBook() {
        return instance.prefs.getString("userLastReadBook", "");
    }

    /**
     * Synchronized so concurrent appends through this instance do not overwrite one another's
     * read-modify-write. The log is a JSON array string. If the stored text is not a valid array,
     * the error is logged and the new entry is dropped, leaving the stored text unchanged.
     */
    public synchronized void appendUserLog(JSONObject userLog) {
        String curLogString = getUserLog();
        JSONArray userLogList = new JSONArray();
        if (curLogString.isEmpty()) {
            userLogList.put(userLog);
            prefs.edit().putString("userLog", userLogList.toString()).commit();
        } else {
            try {
                JSONArray curUserLogList = new JSONArray(curLogString);
                curUserLogList.put(userLog);
                prefs.edit().putString("userLog", curUserLogList.toString()).commit();
            } catch (JSONException e) {
                Log.e("WPSharedPrefs", "JSON user log storing", e);
            }
        }
    }

    public String getUserLog() {
        return instance.prefs.getString("userLog", "");
    }

    /**
     * Sets the log to "", which appendUserLog treats as empty and starts a new array from.
     */
    public void clearUserLog() {
        prefs.edit().putString("userLog", "").commit();
    }

    /**
     * Reads the List.toString form written by setPurchasedBookIds: "[12, 34]" loses its brackets
     * and spaces to become "12,34", giving ["12","34"]. A stored empty list "[]" becomes "", and
     * splitting that gives a list with one empty string, not an empty list.
     */
    public List<String> getPurchasedBookIds() {
        String purchasedBookIds = prefs.getString("purchasedBookIds", "");
        if (!purchasedBookIds.isEmpty()) {
            purchasedBookIds = purchasedBookIds.replace("[", "").replace("]", "").replace(" ", "");
            return new ArrayList<>(Arrays.asList(purchasedBookIds.split(",")));
        } else
            return new ArrayList<>();
    }

    /**
     * Stored via List.toString, so any spaces inside ids are removed when read back; a null list
     * throws NullPointerException.
     */
    public void setPurchasedBookIds(List<String> bookIds) {
        prefs.edit().putString("purchasedBookIds", bookIds.toString()).commit();
    }

    public String getUserLastReadBooks() {
        return instance.prefs.getString("userLastReadBooks", "");
    }

    public void setUserLastReadBooks(String userLastReadBooks) {
        prefs.edit().putString("userLastReadBooks", userLastReadBooks).commit();
    }

    public String getAllCourseArray() {
        return prefs.getString("all_course_array", "");
    }

    public void setAllCourseArray(String all_course_array) {
        prefs.edit().putString("all_course_array", all_course_array).commit();
    }

    public void setUserState(String userState) {
        prefs.edit().putString("UserState", userState).commit();
    }

    public void setUserDistrict(String userDistrict) {
        prefs.edit().putString("UserDistrict", userDistrict).commit();
    }

    public String getUserState() {
        return instance.prefs.getString("UserState", "");
    }

    public String getUserDistrict() {
        return instance.prefs.getString("UserDistrict", "");
    }

    /**
     * Text in formatNow's "dd-MM-yyyy HH:mm:ss" form, or "" if no token has been saved since the
     * file was last cleared.
     */
    public String getTokenStoredDate() {
        return instance.prefs.getString("tokenStoredDate", "");
    }

    public String getFeaturedCourse() {
        return prefs.getString("featured_course", "");
    }

    public void setFeaturedCourse(String featured_course) {
        prefs.edit().putString("featured_course", featured_course).commit();
    }

    public String getUserSelectedCourse() {
        return prefs.getString("user_selected_course", "");
    }

    public void setUserSelectedCourse(String userSelectedCourse) {
        prefs.edit().putString("user_selected_course", userSelectedCourse).commit();
    }

    public String getUserSelectedLevel() {
        return prefs.getString("user_selected_level", "");
    }

    public void setUserSelectedLevel(String userSelectedLevel) {
        prefs.edit().putString("user_selected_level", userSelectedLevel).commit();
    }

    /**
     * Same comma-split rules as getUserLibraryBooks: mutable list, empty when unset.
     */
    public List<String> getUserBatches() {
        String userBatches = prefs.getString("userBatches", "");
        if (!userBatches.isEmpty()) {
            return new ArrayList<>(Arrays.asList(userBatches.split(",")));
        } else
            return new ArrayList<>();
    }

    public void setUserBatches(String userBatches) {
        prefs.edit().putString("userBatches", userBatches).commit();
    }

    public String getHiddenBooksIds() {
        return instance.prefs.getString("hiddenBooksIds", "");
    }

    public void setHiddenBooksIds(String hiddenBookIds) {
        // Uses apply instead of commit, so the disk write happens in the background; reads through
        // this prefs object see the new value at once.
        prefs.edit().putString("hiddenBooksIds", hiddenBookIds).apply();
    }

    /**
     * Each book has its own key, "userChaptersDetails_" + bookId, so values for different books do
     * not collide; the default is "".
     */
    public String getUserChaptersDetails(String bookId) {
        return instance.prefs.getString("userChaptersDetails_" + bookId, "");
    }

    public void setUserChaptersDetails(String bookId, String chaptersDetails) {
        prefs.edit().putString("userChaptersDetails_" + bookId, chaptersDetails).commit();
    }

    /**
     * Per-book key "userChapters_" + bookId, separate from the chapter-details key above.
     */
    public String getUserChapters(String bookId) {
        return instance.prefs.getString("userChapters_" + bookId, "");
    }

    public void setUserChapters(String bookId, String chapters) {
        prefs.edit().putString("userChapters_" + bookId, chapters).commit();
    }

    public void setFilterArrayString(String filterArrayString) {
        prefs.edit().putString("filterArrayString", filterArrayString).commit();
    }

    /**
     * Gson returns null for empty input, so this yields null when no chapter has been stored.
     */
    public ChapterElementsModel getDownloadVideoChapter() {
        String mapString = prefs.getString("downloadVideoChapterObject", "");
        return new Gson().fromJson(mapString, ChapterElementsModel.class);
    }

    public void setDownloadVideoChapter(ChapterElementsModel userChaptersDetails) {
        String chapterJsonString = new Gson().toJson(userChaptersDetails);
        prefs.edit().putString("downloadVideoChapterObject", chapterJsonString).commit();
    }

    /**
     * Returns an empty map when unset; otherwise it is the JSON object kept by putVideoFileLength,
     * with string values.
     */
    public HashMap<String, String> getVideoFileLength() {
        String mapString = prefs.getString("videoFileLength", "");
        if (mapString != null && !mapString.isEmpty()) {
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            return new Gson().fromJson(mapString, type);
        } else
            return new HashMap<>();
    }

    public void putVideoFileLength(String resourceUrl, String videoLength) {
        String mapString = prefs.getString("videoFileLength", "");
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        // jsoup's isBlank also treats a whitespace-only stored string as empty, so such a value is
        // replaced by a new single-entry map instead of being parsed.
        if (mapString != null && !mapString.isEmpty() && !org.jsoup.internal.StringUtil.isBlank(mapString)) {
            HashMap<String, String> map = new Gson().fromJson(mapString, type);
            map.put(resourceUrl, videoLength);
            prefs.edit().putString("videoFileLength", new Gson().toJson(map)).commit();
        } else {
            prefs.edit().putString("videoFileLength", "").commit();
            HashMap<String, String> map = new HashMap<>();
            map.put(resourceUrl, videoLength);
            prefs.edit().putString("videoFileLength", new Gson().toJson(map)).commit();
        }
    }

    public boolean isDownloadVideoFirstTime() {
        return prefs.getBoolean("downloadVideoFirstTime", false);
    }

    public void setDownloadVideoFirstTime(boolean downloadVideoFirstTime) {
        prefs.edit().putBoolean("downloadVideoFirstTime", downloadVideoFirstTime).commit();
    }

    /**
     * Map from resource URL to a string value, rebuilt from JSON on each call; empty when unset.
     */
    public HashMap<String, String> getVideoDownloadPausedLinkMap() {
        String mapString = prefs.getString("videoDownloadPausedLinkMap", "");
        if (mapString != null && !mapString.isEmpty()) {
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            HashMap<String, String> finalDownloadVideoMap = new Gson().fromJson(mapString, type);
            return finalDownloadVideoMap;
        } else
            return new HashMap<>();
    }

    public void putVideoDownloadPausedLink(String resourceUrl, String videoSize) {
        String mapString = prefs.getString("videoDownloadPausedLinkMap", "");
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        if (mapString != null && !mapString.isEmpty() && !org.jsoup.internal.StringUtil.isBlank(mapString)) {
            HashMap<String, String> map = new Gson().fromJson(mapString, type);
            map.put(resourceUrl, videoSize);
            prefs.edit().putString("videoDownloadPausedLinkMap", new Gson().toJson(map)).commit();
        } else {
            prefs.edit().putString("videoDownloadPausedLinkMap", "").commit();
            HashMap<String, String> map = new HashMap<>();
            map.put(resourceUrl, videoSize);
            prefs.edit().putString("videoDownloadPausedLinkMap", new Gson().toJson(map)).commit();
        }
    }

    /**
     * Values are Longs here, unlike the string-valued paused-link map, so put and remove parse
     * with the same Long type token.
     */
    public HashMap<String, Long> getVideoDownloadPausedMap() {
        String mapString = prefs.getString("videoDownloadPausedMap", "");
        if (mapString != null && !mapString.isEmpty()) {
            Type type = new TypeToken<HashMap<String, Long>>() {
            }.getType();
            HashMap<String, Long> finalDownloadVideoMap = new Gson().fromJson(mapString, type);
            return finalDownloadVideoMap;
        } else
            return new HashMap<>();
    }

    public void putVideoDownloadPaused(String resourceUrl, Long videoSize) {
        String mapString = prefs.getString("videoDownloadPausedMap", "");
        Type type = new TypeToken<HashMap<String, Long>>() {
        }.getType();
        if (mapString != null && !mapString.isEmpty() && !org.jsoup.internal.StringUtil.isBlank(mapString)) {
            HashMap<String, Long> map = new Gson().fromJson(mapString, type);
            map.put(resourceUrl, videoSize);
            prefs.edit().putString("videoDownloadPausedMap", new Gson().toJson(map)).commit();
        } else {
            prefs.edit().putString("videoDownloadPausedMap", "").commit();
            HashMap<String, Long> map = new HashMap<>();
            map.put(resourceUrl, videoSize);
            prefs.edit().putString("videoDownloadPausedMap", new Gson().toJson(map)).commit();
        }
    }

    /**
     * Rewrites the map without the given URL; removing a URL that is absent still rewrites the
     * same map. When nothing is stored, it writes "" back.
     */
    public void removeVideoDownloadPaused(String resourceUrl) {
        String mapString = prefs.getString("videoDownloadPausedMap", "");
        Type type = new TypeToken<HashMap<String, Long>>() {
        }.getType();
        if (mapString != null && !mapString.isEmpty() && !org.jsoup.internal.StringUtil.isBlank(mapString)) {
            HashMap<String, Long> finalDownloadVideoMap = new Gson().fromJson(mapString, type);
            finalDownloadVideoMap.remove(resourceUrl);
            prefs.edit().putString("videoDownloadPausedMap", new Gson().toJson(finalDownloadVideoMap)).commit();
        } else
            prefs.edit().putString("videoDownloadPausedMap", "").commit();
    }

    /**
     * String-valued size map keyed by resource URL; empty when unset.
     */
    public HashMap<String, String> getVideoDownloadSizeMap() {
        String mapString = prefs.getString("videoDownloadSizeMap", "");
        if (mapString != null && !mapString.isEmpty()) {
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            HashMap<String, String> finalDownloadVideoMap = new Gson().fromJson(mapString, type);
            return finalDownloadVideoMap;
        } else
            return new HashMap<>();
    }

    public void putVideoDownloadSize(String resourceUrl, String videoSize) {
        String mapString = prefs.getString("videoDownloadSizeMap", "");
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        if (mapString != null && !mapString.isEmpty() && !org.jsoup.internal.StringUtil.isBlank(mapString)) {
            HashMap<String, String> map = new Gson().fromJson(mapString, type);
            map.put(resourceUrl, videoSize);
            prefs.edit().putString("videoDownloadSizeMap", new Gson().toJson(map)).commit();
        } else {
            prefs.edit().putString("videoDownloadSizeMap", "").commit();
            HashMap<String, String> map = new HashMap<>();
            map.put(resourceUrl, videoSize);
            prefs.edit().putString("videoDownloadSizeMap", new Gson().toJson(map)).commit();
        }
    }

    /**
     * Map from resource URL to an Integer percentage, rebuilt from JSON; empty when unset.
     */
    public HashMap<String, Integer> getDownloadVideoPercentage() {
        String mapString = prefs.getString("downloadVideoPercentage", "");
        if (mapString != null && !mapString.isEmpty()) {
            Type type = new TypeToken<HashMap<String, Integer>>() {
            }.getType();
            HashMap<String, Integer> finalDownloadVideoMap = new Gson().fromJson(mapString, type);
            return finalDownloadVideoMap;
        } else
            return new HashMap<>();
    }

    /**
     * Unlike the other put methods, this one checks only for empty text and not for blank text
     * before parsing the stored map.
     */
    public void putDownloadVideoPercentage(String resourceUrl, int percentage) {
        String mapString = prefs.getString("downloadVideoPercentage", "");
        Type type = new TypeToken<HashMap<String, Integer>>() {
        }.getType();
        if (mapString != null && !mapString.isEmpty()) {
            HashMap<String, Integer> map = new Gson().fromJson(mapString, type);
            map.put(resourceUrl, percentage);
            prefs.edit().putString("downloadVideoPercentage", new Gson().toJson(map)).commit();
        } else {
            prefs.edit().putString("downloadVideoPercentage", "").commit();
            HashMap<String, Integer> map = new HashMap<>();
            map.put(resourceUrl, percentage);
            prefs.edit().putString("downloadVideoPercentage", new Gson().toJson(map)).commit();
        }
    }

    public String getLoginType() {
        return instance.prefs.getString("loginType", "");
    }

    public void setLoginType(String loginType) {
        prefs.edit().putString("loginType", loginType).commit();
        Log.e("WonderPublish: ", "Update LoginType to " + loginType);
        instance.userImage = loginType;
    }

    public void setForceUpdateLibraryOnce(boolean forceUpdateLibraryOnce) {
        prefs.edit().putBoolean("forceUpdateLibraryOnce", forceUpdateLibraryOnce).commit();
    }
}
