/*
 * Lists the app languages and stores the one the user picks as the language preference. Row labels
 * come from a string array, and a tapped row's index picks the matching code from LANGUAGE_CODES.
 * A change is saved first and the activity is then recreated.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.RecyclerItemClickListener;
import com.mellevo.wonderpublish.Views.Adapters.LanguageSelectionAdapter;

/**
 * The settings screen of the home drawer: the app language. The rows of settings_languages are
 * in the order LanguageSelectionAdapter expects ("en" first, "hi" second); picking one stores it
 * and redraws the screen in that language.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Row index to code: row 0 is "en" and row 1 is "hi". This array and settings_languages must
     * stay in the same order.
     */
    private static final String[] LANGUAGE_CODES = {"en", "hi"};

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.settingsToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.settings_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView languageList = findViewById(R.id.languageRecyclerView);
        languageList.setLayoutManager(new LinearLayoutManager(this));
        languageList.setAdapter(new LanguageSelectionAdapter(this, getResources().getStringArray(R.array.settings_languages)));
        languageList.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> {
            // Out-of-range rows and the language already set are ignored (compared
            // case-insensitively), so only a real change saves and recreates the screen.
            if (position >= 0 && position < LANGUAGE_CODES.length
                    && !LANGUAGE_CODES[position].equalsIgnoreCase(PublishSharedPrefs.getInstance(this).getUserLangPref())) {
                PublishSharedPrefs.getInstance(this).setUserLangPref(LANGUAGE_CODES[position]);
                recreate();
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
