/*
 * Runs the app once under Robolectric for trying it out by hand, not as a check. It starts
 * MainActivity from a launcher intent, optionally with url and timestamp taken from system
 * properties. It prints either the page the web view loads or the address handed to the browser,
 * then keeps the main looper running for five more seconds so background work can log.
 */
package com.valdeza.plan9records;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.valdeza.plan9records.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, under Robolectric (its host here), against the Parse server
 * that server/start runs, with the app's log on stdout; -Durl and -Dtimestamp start it as a
 * notification does. Not a test: run it with `mvn -q test -Dtest=Start`.
 */
public class Start extends AppTest {

    @Test
    public void run() throws Exception {
        // Sends the app's Log output to stdout so it shows up in the console.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Coarse location is granted up front so that geofence registration can run.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("url") != null) {
            intent.putExtra("url", System.getProperty("url"));
        }
        if (System.getProperty("timestamp") != null) {
            intent.putExtra("timestamp", System.getProperty("timestamp"));
        }
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        final ShadowWebView page = shadowOf(web);
        // Either one happens: a url without "#" starts the browser, and anything else loads the
        // web view.
        await(() -> page.getLastLoadedUrl() != null || shadowOf(activity).peekNextStartedActivity() != null);
        if (page.getLastLoadedUrl() != null) {
            System.out.println("The WebView loads " + page.getLastLoadedUrl());
            // the WebView's engine is the host's: it reports the page finished
            page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        } else {
            System.out.println("The browser opens " + shadowOf(activity).getNextStartedActivity().getData());
        }
        // the installation and the geofences finish in the background
        long end = System.currentTimeMillis() + 5000;
        // The condition only turns true once the deadline passes, so this idles the main looper
        // for the full five seconds.
        await(() -> System.currentTimeMillis() > end);
    }
}
