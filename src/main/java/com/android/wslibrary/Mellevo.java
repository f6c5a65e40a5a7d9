/*
 * Keeps one process-wide instance that holds the application context, the user token and a lazily
 * created preferences object. init creates that instance on its first call, and getInstance
 * returns it, or null before init has run. loadServerUrls is an instance method that reads
 * endpoint strings from the context's resources into static fields, so it only works once init has
 * supplied a context. All classes read the URL fields and environment directly as shared static
 * state.
 */
package com.android.wslibrary;

import android.content.Context;

import com.android.wslibrary.prefs.PublishSharedPrefs;

/**
 * Singleton instance of this class is a central point of access for configurations related to the SDK and also for obtaining shared preferences.
 */

public final class Mellevo {
    private Context context;

    /**
     * Stays null until init runs; getInstance hands out whatever is stored here.
     */
    private static Mellevo instance = null;
    /**
     * Replaced by the token passed to the first init call.
     */
    private String userToken = "";
    /**
     * Created on the first getLibraryDb call and reused after that.
     */
    private PublishSharedPrefs libraryDb = null;

    public enum Servers {
        QA,
        STAGING,
        PUBLISH,
        LIVE
    }

    /**
     * Static and null until loadServerUrls assigns it.
     */
    public static Servers environment;

    private Mellevo(Context context) {
        this.context = context;
    }

    /**
     * Callers must check for null, or call init first.
     */
    public static Mellevo getInstance() {
        return instance;
    }

    /**
     * Initialize the library. Only the first call creates the instance.
     * @param context  Global context of the application
     * @param userToken User token
     */
    public static synchronized void init(Context context, String userToken) {
        // Later init calls fall through, so a new token or context passed then is not stored;
        // synchronized stops two threads from both seeing null and creating two instances.
        if(instance == null) {
            instance = new Mellevo(context);
            instance.setUserToken(userToken);
            instance.setContext(context);
        }
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public Context getContext() {
        return context;
    }

    public PublishSharedPrefs getLibraryDb() {
        // Needs the context stored by init; the same preferences object is returned on every later
        // call.
        if(libraryDb == null) {
            libraryDb = PublishSharedPrefs.getInstance(context);
        }
        return libraryDb;
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * These fields are null until loadServerUrls runs, and every reader sees the same values.
     */
    public static String urlLogin;
    public static String urlRegister;
    public static String urlBooks;
    public static String urlQuiz;
    public static String urlSync;
    public static String urlUpload;
    public static String urlLibrary;
    public static String defaultUrl;
    public static String urlBase;
    public static final Integer ZERO_VALUE = 0;
    public static final Integer ONE_VALUE = 1;

    // The argument is ignored; the environment is always LIVE.
    public void loadServerUrls(String userDefinedBaseUrl) {
        environment = Servers.LIVE;
        switch (environment) {
            case LIVE:
                urlBase = context.getResources().getString(R.string.live_base_url);
                urlLogin = context.getResources().getString(R.string.live_login_url);
                urlRegister = context.getResources().getString(R.string.live_register_url);
                urlBooks = context.getResources().getString(R.string.live_books_url);
                urlQuiz = context.getResources().getString(R.string.live_quiz_url);
                urlSync = context.getResources().getString(R.string.live_sync_url);
                urlUpload = context.getResources().getString(R.string.live_upload_url);
                urlLibrary = context.getResources().getString(R.string.library_url);
                break;
            // In this branch every endpoint except the library one points at the single publish
            // base URL.
            case PUBLISH:
                urlBase = context.getResources().getString(R.string.publish_url);
                urlLogin = urlBase;
                urlRegister = urlBase;
                urlBooks = urlBase;
                urlQuiz = urlBase;
                urlSync = urlBase;
                urlUpload = urlBase;
                urlLibrary = context.getResources().getString(R.string.library_url);
                break;
            // In the staging and QA branches even the library URL equals the base URL.
            case STAGING:
                urlBase = context.getResources().getString(R.string.staging_url);
                urlLogin = urlBase;
                urlRegister = urlBase;
                urlBooks = urlBase;
                urlQuiz = urlBase;
                urlSync = urlBase;
                urlUpload = urlBase;
                urlLibrary = urlBase;
                break;
            case QA:
                urlBase = context.getResources().getString(R.string.qa_url);
                urlLogin = urlBase;
                urlRegister = urlBase;
                urlBooks = urlBase;
                urlQuiz = urlBase;
                urlSync = urlBase;
                urlUpload = urlBase;
                urlLibrary = urlBase;
                break;
        }
        // The fallback URL mirrors the library URL, which comes from the library_url resource in
        // the LIVE and PUBLISH branches and from the base URL in the others.
        defaultUrl = urlLibrary;
    }
}
