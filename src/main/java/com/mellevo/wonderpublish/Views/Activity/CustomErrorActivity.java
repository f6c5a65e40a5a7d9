/*
 * Crash screen launched with a crash-handler config in its intent, whose single button either
 * restarts the app or closes it.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.mellevo.winners.R;

public class CustomErrorActivity extends AppCompatActivity {
    private void init() {
        Button restartButton = findViewById(R.id.restartbtn);

        // Without a config in the launching intent there is nothing to restart or close with, so
        // the screen finishes at once.
        final CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());
        if (config == null) {
            finish();
            return;
        }

        // Restart is wired only when the config allows it and names an activity to restart;
        // otherwise the same button closes the application.
        if (config.isShowRestartButton() && config.getRestartActivityClass() != null) {
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomActivityOnCrash.restartApplication(CustomErrorActivity.this, config);
                }
            });
        } else {
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomActivityOnCrash.closeApplication(CustomErrorActivity.this, config);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init looks up the button.
        setContentView(R.layout.activity_custom_error);
        init();
    }
}
