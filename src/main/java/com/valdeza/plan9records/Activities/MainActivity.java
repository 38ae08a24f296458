/*
 * Opens the app's single screen: a web view fragment placed in the content area, with an optional
 * "url" extra passed on to it and an optional "timestamp" extra added to a kept set in the
 * "valdeza" preferences. Both extras come from the launching intent, for example one built from a
 * notification. Each time the screen comes to the front, it asks Helper to refresh its config.
 */
package com.valdeza.plan9records.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.CookieSyncManager;

import com.valdeza.plan9records.Fragments.WebViewFragment;
import com.valdeza.plan9records.Helper;

import java.util.HashSet;
import java.util.Set;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cookie sync manager is created before any fragment or web view exists, so it is
        // ready by the time the page is set up.
        CookieSyncManager.createInstance(this);

        String timestamp = getIntent().getStringExtra("timestamp");
        if (timestamp != null) {
            // the fragment hands the kept timestamps to the page once it has loaded
            SharedPreferences prefs = getSharedPreferences("valdeza", Context.MODE_PRIVATE);
            // The set returned by getStringSet must not be changed in place, so it is copied
            // first. A recreated activity sees the same intent and adds the same timestamp again,
            // which the set absorbs.
            Set<String> timestamps = new HashSet<>(prefs.getStringSet("timestamps", new HashSet<String>()));
            timestamps.add(timestamp);
            prefs.edit().putStringSet("timestamps", timestamps).apply();
        }

        // After a recreation, the fragment manager restores the fragment it already holds, so a
        // fragment is only added on a fresh start; adding it every time would stack two web views.
        // The "url" extra is null on a plain launcher start.
        if (savedInstanceState == null) {
            WebViewFragment fragment = WebViewFragment.newInstance();
            fragment.getArguments().putString("url", getIntent().getStringExtra("url"));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the front, not only on creation, so config changes made while
        // the app was away are picked up.
        Helper.refreshConfig();
    }
}
