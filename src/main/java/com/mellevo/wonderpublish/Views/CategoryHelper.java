/*
 * Shows a full-screen spinner while a background content service loads data, then reacts to the
 * service's broadcasts. onCreate builds the spinner layout, creates the receiver and asks the
 * service to read its database. onResume and onPause register and unregister that receiver for the
 * readDatabase and getBookList actions, so replies arrive only while the activity is in the
 * foreground. handleStatus, the receiver's callback, either moves on or first asks the service to
 * fetch the book list; the later getBookList broadcast then moves on.
 */
package com.mellevo.wonderpublish.Views;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.services.WonderContentPullService;

import java.util.List;

public class CategoryHelper extends Activity implements WonderPublishBroadcastReceiver.updateActivityMethods {
    private WonderPublishBroadcastReceiver mReceiver;
    /**
     * Guards the readDatabase request so the service is asked at most once per activity instance;
     * both onCreate and onResume clear it after sending.
     */
    private Boolean sendMessageToService = true;

    private void registerBCastReceiver() {
        IntentFilter filter = new IntentFilter("getBookList");
        filter.addAction("readDatabase");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // mReceiver is created in onCreate, and onResume always follows onCreate, so the receiver
        // exists by the time it is registered here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    private void unregisterBCastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    public void handleStatusIntent(Intent intent) {
    }

    public void handleStatus(String type, Integer code) {
        // matches is a whole-string regex test; with these plain action names it behaves like
        // equals, and type must not be null.
        if (type.matches("readDatabase")) {
            Boolean goToDashboard = true;
            WonderPublishApplication obj = WonderPublishApplication.getInstance();
            // The literal "nil" marks a missing access token; with no login the book list check is
            // skipped and the activity moves on at once.
            if (obj.getPreferences().getAccessToken().matches("nil")) {
                advanceToMainActivity();
                return;
            }

            BookListResult result = obj.getModelForSlot(WonderPublishApplication.primarySlot);
            // A null model for the primary slot keeps goToDashboard true; only a null or empty
            // book list triggers a fetch.
            if (result != null) {
                List<WonderBook> bookList = result.getBooks();
                if (bookList == null || bookList.size() == 0) {
                    Intent intent1 = new Intent(getApplicationContext(), WonderContentPullService.class);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent1.putExtra("opcode", "bookList");
                    getApplicationContext().startService(intent1);
                    // Moving on waits for the service to answer with a getBookList broadcast,
                    // handled in the next branch.
                    goToDashboard = false;
                }
            }
            if (goToDashboard)
                advanceToMainActivity();
        } else if (type.matches("getBookList")) {
            advanceToMainActivity();
        } else {
            Toast.makeText(this, "Something went wrong, unable to reach the server!", Toast.LENGTH_SHORT).show();
        }
    }

    private void advanceToMainActivity() {

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout mainLayout = new RelativeLayout(this);
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        // The spinner is fixed at 100 by 100 pixels, not density-independent units, and centred in
        // the layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.addView(progress, params);
        setContentView(mainLayout);
        mReceiver = new WonderPublishBroadcastReceiver(this);
        WonderPublishApplication.getInstance().setContext(getApplicationContext());
        if (sendMessageToService) {
            Intent i = new Intent(getApplicationContext(), WonderContentPullService.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("opcode", "readDatabase");
            getApplicationContext().startService(i);
            sendMessageToService = false;
        }
    }

    protected void onPause() {
        unregisterBCastReceiver();
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        registerBCastReceiver();
        if (sendMessageToService) {
            Intent i = new Intent(getApplicationContext(), WonderContentPullService.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("opcode", "readDatabase");
            getApplicationContext().startService(i);
            sendMessageToService = false;
        }
    }
}
