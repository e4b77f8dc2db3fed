/*
 * Shows the about screen as one padded text view built in code, filling the about_text string with
 * the app name and the installed version name, or an empty string when the package lookup fails.
 */
package com.elmeno.coalsteammarket.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.elmeno.coalsteammarket.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText(getString(R.string.about_text, getString(R.string.app_name), version));
        setContentView(text);
    }
}
