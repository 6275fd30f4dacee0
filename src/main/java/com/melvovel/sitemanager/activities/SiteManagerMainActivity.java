/*
 * Reuses the main activity and, after its resume runs, sets this app's toolbar logo, so the logo
 * is applied on every resume.
 */
package com.melvovel.sitemanager.activities;

import com.melvovel.appeardev.activities.MainActivity;
import com.melvovel.sitemanager.R;

public class SiteManagerMainActivity extends MainActivity {
    protected static final String TAG = "SiteManagerMainActivity";

    @Override
    protected void onResume() {
        super.onResume();
        toolbarHelper.setLogo(R.drawable.activity_main_toolbar_logo);
    }
}
