package com.melvovel.appeardev.fragments;

import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;

/**
 * Headless fragment that fills the hosting activity's support action bar (the main screen's
 * toolbar) with the signed-in account and the logo.
 */
public class ToolbarHelper extends Fragment {

    /**
     * Shows the signed-in account on the toolbar: its full name (or user name when it has none) as
     * the title and its organization as the subtitle.
     */
    public void setAiqAccountTitle() {
        final ActionBar actionBar = getSupportActionBar();
        final AiqAccount account = AiqAccountManagerImpl.getInstance().getAccount();
        if (actionBar == null || account == null) {
            return;
        }

        // TextUtils.isEmpty is true for both null and "", so either falls back to the user name.
        final String fullName = account.getFullName();
        actionBar.setTitle(TextUtils.isEmpty(fullName) ? account.getUsername() : fullName);
        // Set even when the organization name is empty, so it replaces any earlier subtitle.
        actionBar.setSubtitle(account.getOrgName());
    }

    /**
     * Shows the given drawable as the logo on the toolbar.
     */
    public void setLogo(@DrawableRes int resId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setLogo(resId);
        // The logo shows only while both the home area and the logo are enabled, so both flags are
        // set.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
    }

    private ActionBar getSupportActionBar() {
        // Null until the fragment is attached to its activity.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The cast requires the host to be an AppCompatActivity.
        return activity == null ? null : activity.getSupportActionBar();
    }
}
