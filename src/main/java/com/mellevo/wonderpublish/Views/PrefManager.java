/*
 * Stores a few app flags and values in a private SharedPreferences file, pairing each getter with
 * a setter over the same key and writing every change at once with commit.
 */
package com.mellevo.wonderpublish.Views;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    Context _context;
    /**
     * 0 is the value of Context.MODE_PRIVATE, so the file is private to this app.
     */
    private int PRIVATE_MODE = 0;
    private static final String PREF_NAME = "welcome-screen";
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private static final String  SHARED_PREFS_DEVICE_ID      = "deviceID";
    private static final String  SHARED_PREFS_IS_APP_CLOSED  = "PREFS_IS_APP_CLOSED";
    private static final String  SHARED_PREFS_NOTIFICATION_IDS  = "NOTIFICATION_IDS";
    private static final String SHARED_PREF_CALL_VIDEOS  =  "PREF_CALL_VIDEOS";
    SharedPreferences pref;
    /**
     * One editor is created in the constructor and shared by every setter; each setter commits its
     * change synchronously and ignores the boolean result.
     */
    SharedPreferences.Editor editor;

    public PrefManager(Context context){
        this._context = context;
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }
    public String getDeviceID()
    {
        return pref.getString(SHARED_PREFS_DEVICE_ID,"");
    }
    public boolean getIsAppOpen()
    {
        // Reads and writes the key named PREFS_IS_APP_CLOSED whatever the method names say; it
        // defaults to false.
        return pref.getBoolean(SHARED_PREFS_IS_APP_CLOSED,false);
    }
    public int getNotificationAppClosed()
    {
        return pref.getInt(SHARED_PREFS_NOTIFICATION_IDS,0);
    }
    public String getVideoFragment()
    {
        return pref.getString(SHARED_PREF_CALL_VIDEOS,"");
    }
    public boolean isFirstTimeLaunch() {
        // Defaults to true, so a fresh install counts as a first launch until
        // setFirstTimeLaunch(false) is called.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }
    public void setDeviceID(String var)
    {
        editor.putString(SHARED_PREFS_DEVICE_ID, var).commit();
    }
    public void setIsAppOpen(boolean var)
    {
        editor.putBoolean(SHARED_PREFS_IS_APP_CLOSED, var).commit();
    }
    public void setNotificationAppClosed(int var)
    {
        editor.putInt(SHARED_PREFS_NOTIFICATION_IDS, var).commit();
    }
    public void setVideoFragment(String var)
    {
        editor.putString(SHARED_PREF_CALL_VIDEOS, var).commit();
    }
    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.commit();
    }

}
