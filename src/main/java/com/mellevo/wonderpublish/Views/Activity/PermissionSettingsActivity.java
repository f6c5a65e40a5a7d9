package com.mellevo.wonderpublish.Views.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.PrefManager;

/**
 * Shown by the welcome screen when the storage permission was denied for good: the system no
 * longer asks, so the user is sent to the app's system settings to allow it. Once it is allowed,
 * onboarding ends as on the welcome screen and the home screen opens.
 */
public class PermissionSettingsActivity extends BaseActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_permission_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button openSettingsBtn = findViewById(R.id.openSettingsBtn);
        openSettingsBtn.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the system settings with the permission allowed ends onboarding.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            new PrefManager(this).setFirstTimeLaunch(false);
            Intent intent = new Intent(this, flavorSettings.getLandingScreenClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }
}
