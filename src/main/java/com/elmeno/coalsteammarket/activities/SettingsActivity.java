package com.elmeno.coalsteammarket.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.elmeno.coalsteammarket.R;

/**
 * Edits the default preferences that the market screens read: rows per page, language and
 * currency.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * This silences the deprecation warning of addPreferencesFromResource on PreferenceActivity.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
