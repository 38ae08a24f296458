/*
 * Drives the JavaScript bridge of the main screen. The "Android" interface the page sees is taken
 * from the web view, and JSON actions are sent to it. The tests then check what the activity
 * starts, the toasts it shows, the script it evaluates back into the page, and which links its web
 * view client hands to the browser.
 */
package com.valdeza.plan9records;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.valdeza.plan9records.Activities.MainActivity;
import com.valdeza.plan9records.Fragments.WebViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BridgeTest extends AppTest {
    private MainActivity activity;
    private WebView web;
    private WebViewFragment.WebAppInterface page;

    @Before
    public void startApp() {
        // setupActivity takes MainActivity through create, start and resume, so the fragment's web
        // view and its interface exist before each test.
        activity = Robolectric.setupActivity(MainActivity.class);
        web = activity.findViewById(R.id.webView);
        page = (WebViewFragment.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
    }

    @Test
    public void scanFromThePageReachesThePage() {
        page.receive("{\"action\":\"barcodeScanner\"}");
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());

        Barcode barcode = new Barcode();
        barcode.displayValue = "0724384960651";
        // The barcode is handed to CameraSource before the capture activity is built, so it is the
        // one the detector reports once the camera starts.
        CameraSource.show(barcode);
        ActivityController<BarcodeCaptureActivity> capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup();
        SurfaceView preview = (SurfaceView) ((ViewGroup) capture.get().findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric never creates a real surface, so the registered callbacks are invoked by
        // hand to reach cameraSource.start.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity result = shadowOf(capture.get());
        assertTrue(capture.get().isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, result.getResultCode());

        // The capture activity's result code and intent are sent back to the main activity, as the
        // system would do on return. The test expects the display value to be passed into the
        // page's bht.SubmitBarcode call.
        shadowOf(activity).receiveResult(scan, result.getResultCode(), result.getResultIntent());
        assertEquals("bht.SubmitBarcode(\"0724384960651\");", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void aFailedScanOrNoDataShowsAToast() {
        page.receive("{\"action\":\"barcodeScanner\"}");
        Intent scan = shadowOf(activity).getNextStartedActivity();
        // A success code with no data intent counts as "no barcode", not as a failure; only a
        // non-success code gives the failure toast.
        shadowOf(activity).receiveResult(scan, CommonStatusCodes.SUCCESS, null);
        assertEquals("No Barcode Obtained", ShadowToast.getTextOfLatestToast());

        page.receive("{\"action\":\"barcodeScanner\"}");
        scan = shadowOf(activity).getNextStartedActivity();
        // CommonStatusCodes.ERROR
        shadowOf(activity).receiveResult(scan, 13, null);
        assertEquals("Barcode Scanner Failed", ShadowToast.getTextOfLatestToast());
        // Neither outcome calls back into the page.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void requestPermissionsOpensTheAppsSettings() {
        page.receive("{\"action\":\"requestPermissions\"}");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals(Uri.parse("package:com.valdeza.plan9records"), settings.getData());
    }

    @Test
    public void socialActionsOpenTheInstalledAppElseTheWebPage() {
        String[][] cases = {
                {"openFacebook", "com.facebook.katana", "fb://facewebmodal/f?href=https://facebook.com/plan9", "https://facebook.com/plan9"},
                {"openTwitter", "com.twitter.android", "twitter://user?screen_name=plan9", "https://twitter.com/plan9"},
                {"openInstagram", "com.instagram.android", "http://instagram.com/_u/plan9", "https://instagram.com/plan9"},
        };
        // Each case first runs with its app missing and expects the web address in c[3]. It then
        // installs the package in c[1] and expects the deep link in c[2]. Installs carry over to
        // later iterations, but each case uses a different package.
        for (String[] c : cases) {
            String json = "{\"action\":\"" + c[0] + "\",\"value\":\"plan9\"}";
            // Each receive starts exactly one activity, which getNextStartedActivity takes off the
            // queue, so the next assertion sees only the next start.
            page.receive(json);
            assertEquals(Uri.parse(c[3]), shadowOf(activity).getNextStartedActivity().getData());

            PackageInfo app = new PackageInfo();
            app.packageName = c[1];
            shadowOf(activity.getPackageManager()).installPackage(app);
            page.receive(json);
            assertEquals(Uri.parse(c[2]), shadowOf(activity).getNextStartedActivity().getData());
        }
    }

    @Test
    public void badJsonOrAnUnknownActionDoesNothing() {
        // Malformed JSON must not throw out of receive, and an unknown action is ignored; neither
        // starts anything.
        page.receive("{action:");
        page.receive("{\"action\":\"dance\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksWithoutTuneportalsOpenTheBrowser() {
        ShadowWebView shadow = shadowOf(web);
        // Returning true means the web view does not load the link itself and the browser is
        // started instead; for the shop host the client returns false and starts nothing.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/a"));
        assertEquals(Uri.parse("https://example.org/a"), shadowOf(activity).getNextStartedActivity().getData());

        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.tuneportals.com/b"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
