/*
 * Posts queued quiz answers from the local SQLite table UpdateWithQuizAnswers to the server, one
 * row per task. onPreExecute opens the database, reads the first and last sl keys and loads the
 * first row's quizData into all_Data. doInBackground posts that text as JSON with the user's
 * access token and, on HTTP 200, calls deleteFirstRow. deleteFirstRow removes the row keyed by the
 * shared field row and starts a fresh task while rows remain, so the queue drains task by task.
 */
package com.mellevo.wonderpublish.Views;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.android.wslibrary.database.DatabaseHelper;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.api.EndpointRegistry;
import com.facebook.FacebookSdk;
import com.mellevo.wonderpublish.WonderPublishApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SendPostRequest extends AsyncTask<String, Void, String> {

    private final String TAG = this.getClass().getSimpleName();
    private Context context;
    SQLiteDatabase db;
    /**
     * row and lastRow hold sl keys read in onPreExecute; deleteFirstRow reuses row to choose what
     * to delete.
     */
    String lastRow;
    String row;
    DatabaseHelper mDbHelper;
    /**
     * Request body: set from the queued row in onPreExecute, or replaced by strings[1] in
     * doInBackground.
     */
    private String all_Data;


    public SendPostRequest(Context context) {
        this.context = context;

    }

    // add to db start

    private void addDataToDB(String currentQuizId, String s_currentQuizData) {

        WonderDataSource mDataSource = new WonderDataSource(context, "WonderLibraryUserDB");

        mDataSource.openDatabase();
        String keyString = currentQuizId + "_testResult";

        mDataSource.saveGeneralData(keyString, s_currentQuizData);
        mDataSource.closeDatabase();

        SQLiteDatabase db = new DatabaseHelper(FacebookSdk.getApplicationContext()).getWritableDatabase();
        ContentValues cv = new ContentValues();
        long result = 0;
        cv.put("quizId", currentQuizId);
        cv.put("quizData", String.valueOf(s_currentQuizData));

        result = db.insert("UpdateWithQuizAnswers", null, cv);
        Log.d(TAG, "added to db: " + result);

        db.close();

    }

    // add to db end


    public void deleteFirstRow() {
        String firstRow = "";

        mDbHelper = new DatabaseHelper(context);
        db = mDbHelper.getReadableDatabase();

        Cursor data = db.query("UpdateWithQuizAnswers", null, null, null, null, null, null);
        if (data.moveToFirst()) {
            // The key comes from the row field set in onPreExecute, not from this cursor.
            firstRow = row;
            db.delete("UpdateWithQuizAnswers", "sl=?", new String[]{firstRow});
        }
        data.close();
        db.close();

        // isMasterEmpty reopens the database itself, since db was just closed; a non-empty table
        // starts a new task that repeats the read, post and delete for the next row.
        if (isMasterEmpty()) {
            new SendPostRequest(context).cancel(true);
        } else {
            new SendPostRequest(context).execute();
        }
    }

    public String getFirstRow() {
        String firstRow = "";
        // Precondition: db must already be open, as onPreExecute ensures before calling this and
        // getLasttRow. Returns an empty string when the table has no rows.
        Cursor data = db.query("UpdateWithQuizAnswers", null, null, null, null, null, null);
        if (data.moveToFirst()) {
            firstRow = data.getString(data.getColumnIndex("sl"));
        }
        data.close();
        return firstRow;
    }

    public String getLasttRow() {
        String lastRow = "";
        Cursor data = db.query("UpdateWithQuizAnswers", null, null, null, null, null, null);
        if (data.moveToLast()) {
            lastRow = data.getString(data.getColumnIndex("sl"));
        }
        data.close();
        return lastRow;
    }

    public boolean isMasterEmpty() {
        mDbHelper = new DatabaseHelper(context);
        db = mDbHelper.getReadableDatabase();
        // exists yields 1 if the table has at least one row and 0 otherwise, so the method returns
        // true only for an empty table.
        Cursor cursor = db.rawQuery("select exists(select 1 from UpdateWithQuizAnswers);", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();

        return !(count == 1);
    }

    @Override
    protected void onPreExecute() {
        mDbHelper = new DatabaseHelper(context);
        db = mDbHelper.getReadableDatabase();
        String[] projection = {"quizId", "sl", "quizData"};
        row = getFirstRow();
        lastRow = getLasttRow();
        String selection = "sl = ?";
        // With an empty table row is "", nothing matches and all_Data stays null; writing it later
        // throws, and doInBackground returns an Exception string.
        String[] selectionArgs = {row};

        Cursor cursor = db.query("UpdateWithQuizAnswers", projection, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String quizId = cursor.getString(cursor.getColumnIndex("quizId"));
                all_Data = cursor.getString(cursor.getColumnIndex("quizData"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }


    /**
     * String... strings - optional arguments; strings[1], when given, holds the quiz data to post
     **/
    @Override
    protected String doInBackground(String... strings) {
        String authToken = WonderPublishApplication.getInstance().getPreferences().getAccessToken();
        Log.e("SubmitTest :", "doInBackground");
        if (strings != null && strings.length > 1) {
            all_Data = strings[1];
            // Clearing row makes the later deleteFirstRow target sl equal to an empty string
            // instead of the row read in onPreExecute.
            row = "";
        }

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(EndpointRegistry.hostUrlA + "api/updateWithQuizAnswers");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            // The token header is sent only when the token is not the "nil" marker.
            if (!authToken.matches("nil")) {
                urlConnection.setRequestProperty("X-Auth-Token", authToken);
            }
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-type", "application/json");
            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            Log.d("SendPostRequest:", "data: " + all_Data);
            writer.write(all_Data);
            writer.flush();
            writer.close();
            outputStream.close();
            int responseCode = urlConnection.getResponseCode();
            // Only HTTP 200 counts as sent; any other status leaves the row queued and returns,
            // for example, "false : 500".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d("SendPostRequest:", "responseCode: " + responseCode);
                BufferedReader in =
                        new BufferedReader(
                                new InputStreamReader(
                                        urlConnection.getInputStream()));
                StringBuffer response = new StringBuffer("");
                // Only the first line of the response body is kept.
                String line = in.readLine();

                if (line != null) {
                    response.append(line);
                }
                in.close();

                // sent successfully, drop the row and continue with the next one
                deleteFirstRow();

                return (response.toString());
            } else {
                return ("false : " + responseCode);
            }
        } catch (Exception e) {
            // Any exception, including one thrown inside deleteFirstRow, ends here and is returned
            // as text.
            return ("Exception: " + e.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null && !result.isEmpty())
            Log.d("SendPostRequest:", "result: " + result);
    }
}
