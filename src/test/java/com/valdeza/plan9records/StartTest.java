/*
 * Starts MainActivity under Robolectric with a configured start address, and checks that its
 * WebView loads that address while invisible, then turns visible once its WebViewClient hears that
 * the page finished.
 */
package com.valdeza.plan9records;

import android.view.View;
import android.webkit.WebView;

import com.valdeza.plan9records.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void startLoadsTheConfigAddressAndShowsItOnceFinished() throws Exception {
        configUrl("https://shop.example/start");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final WebView web = activity.findViewById(R.id.webView);
        final ShadowWebView shadow = shadowOf(web);
        // Waits for a first recorded load, since until one happens the last loaded URL is null.
        await(() -> shadow.getLastLoadedUrl() != null);
        assertEquals("https://shop.example/start", shadow.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, web.getVisibility());

        // Robolectric's WebView fetches nothing, so the finish callback is called here by hand.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
    }
}
