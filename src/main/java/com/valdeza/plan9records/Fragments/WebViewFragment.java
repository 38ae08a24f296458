/*
 * Hosts a JavaScript-enabled WebView page and links it to native features: barcode scanning, app
 * settings, social network profiles, push subscriptions and geofences. On creation the fragment
 * registers the Parse installation and push topics, and queries Parse for geofence rows to hand to
 * GeofenceController. onCreateView binds mWebView, hides it and passes the "url" argument to
 * prepareUrl, which either loads a base URL from Parse config or opens the address outside the
 * app. The page calls back through WebAppInterface.receive. Its scanner action goes through
 * onActivityResult and prepareAlbumUrl, which push the scanned value into the page's
 * bht.SubmitBarcode function.
 */
package com.valdeza.plan9records.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.valdeza.plan9records.BarcodeCaptureActivity;
import com.valdeza.plan9records.GeofenceController;
import com.valdeza.plan9records.NamedGeofence;
import com.valdeza.plan9records.Plan9records;
import com.valdeza.plan9records.R;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.parse.ConfigCallback;
import com.parse.FindCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends Fragment {
    /**
     * Request code that onActivityResult matches to recognize the result of the scanner started by
     * barcodeLauncher.
     */
    private static final int BARCODE_CAPTURE = 9001;
    View mView;
    @Bind(R.id.webView)
    WebView mWebView;
    /**
     * Host activity captured in onCreate and used for toasts, preferences, the JavaScript bridge
     * and browser launches, so it is null until onCreate runs.
     */
    Context mContext;
    /**
     * Last scanned value, set in onActivityResult and read by barcodeLiteral; null before any
     * scan.
     */
    public String albumBarcode;

    /**
     * The arguments bundle is left empty, so getString("url") in onCreateView yields null and
     * prepareUrl falls back to the configured base URL.
     */
    public static WebViewFragment newInstance() {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause, so Plan9records sees every resume matched by a
        // pause.
        Plan9records.activityResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        Plan9records.activityPaused();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        // Both calls need only the attached activity for getString, not the view, so they can run
        // before onCreateView.
        installationSetUp();

        createGeofences();
    }

    private void createGeofences() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Geofences");
        query.findInBackground(new FindCallback<ParseObject>() {
            // Runs when the Geofences query finishes. On success it keeps only rows whose appName
            // equals this app's name resource and registers them all in one addGeofences call; on
            // failure it only logs.
            public void done(List<ParseObject> objects, ParseException e) {
                List<NamedGeofence> geofencesToAdd = new ArrayList<>();
                if (e == null) {
                    for (ParseObject o : objects) {
                        if (o.get("appName").toString().equals(getString(R.string.app_name))) {
                            NamedGeofence geofence = new NamedGeofence();
                            // The Parse object id serves as both the display name and the unique
                            // geofence id.
                            geofence.name = o.getObjectId();
                            geofence.id = o.getObjectId();
                            geofence.latitude = o.getDouble("Latitude");
                            geofence.longitude = o.getDouble("Longitude");
                            // Multiplying by 1.0f turns the integer Radius into the float the
                            // geofence field holds, e.g. 150 becomes 150.0f.
                            geofence.radius = o.getInt("Radius") * 1.0f;
                            geofencesToAdd.add(geofence);
                        }
                    }
                    // The controller is skipped entirely when no rows match, so an empty list is
                    // never submitted.
                    if (geofencesToAdd.size() > 0) {
                        GeofenceController.getInstance().addGeofences(geofencesToAdd, geofenceControllerListener);
                    }
                } else {
                    Log.e("Parse exception", e.toString());
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_webview, container, false);
        ButterKnife.bind(this, mView);
        String urlString = "";
        try {
            // This is normally null because newInstance puts no "url"; any exception while reading
            // the arguments is swallowed and leaves the empty default.
            urlString = getArguments().getString("url");
        } catch (Exception e) {
        }
        mWebView.setWebViewClient(new AltWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handle = false;
                Log.i("Clicked Url", url);
                // Links whose address lacks "tuneportals" go to an external viewer, and returning
                // true stops the WebView from loading them; everything else, including null,
                // returns false and loads in place.
                if (url != null && !url.contains("tuneportals")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    handle = true;
                }
                return handle;
            }
        });

        // Kept hidden until AltWebViewClient.onPageFinished makes it visible, so the page is not
        // shown while it loads.
        mWebView.setVisibility(View.INVISIBLE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page media start without a tap; the setting exists only from API 17, hence the
            // version check.
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Exposes WebAppInterface to page script as the global Android object, so the page calls
        // Android.receive(json).
        mWebView.addJavascriptInterface(new WebAppInterface(mContext), "Android");
        // Loading starts only after the client and bridge are installed, so the first page already
        // sees both.
        prepareUrl(urlString);


        return mView;
    }

    /**
     * Reveals the WebView whenever a page finishes, then hands the stored timestamps to the page.
     */
    private class AltWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("looooook", "----------------------hit----------");
            super.onPageFinished(view, url);
            mWebView.setVisibility(View.VISIBLE);
            // Flushes cookies set by the page to persistent storage.
            CookieSyncManager.getInstance().sync();
            SharedPreferences prefs = mContext.getSharedPreferences("valdeza", Context.MODE_PRIVATE);
            // Only runs when a "timestamps" entry was stored earlier; the set is copied into a
            // list before serializing.
            if (prefs.contains("timestamps")) {
                List<String> timestamps = new ArrayList<>(prefs.getStringSet("timestamps", null));
                Gson gson = new Gson();

                // Gson turns the list into a JSON array such as ["a","b"], which is also a valid
                // JavaScript literal and is passed straight to alert.
                String jsonPackage = gson.toJson(timestamps);
                // evaluateJavascript exists from KitKat on; older versions fall back to a
                // javascript: URL with the payload URI-encoded.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript("alert(" + jsonPackage + ")", null);
                } else {
                    mWebView.loadUrl("javascript:alert(" + Uri.encode(jsonPackage) + ")");
                }
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the scanner's request code is handled here; every other result goes to the
        // superclass.
        if (requestCode == BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // The scanner returns its result under the "Barcode" extra; its displayValue
                    // becomes albumBarcode and is sent to the page at once.
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    albumBarcode = barcode.displayValue;
                    Log.e("test", albumBarcode);
                    prepareAlbumUrl();
                } else {
                    Toast.makeText(mContext, "No Barcode Obtained", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(mContext, "Barcode Scanner Failed", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void prepareUrl(final String url) {
        if (url == null || url.startsWith("#")) {

            ParseConfig.getInBackground(new ConfigCallback() {
                @Override
                public void done(ParseConfig config, ParseException e) {
                    if (e == null) {
                        Log.d("TAG", "Yay! Config was fetched from the server.");
                    } else {
                        Log.e("TAG", "Failed to fetch. Using Cached Config.");
                        Log.e("Error", e.toString());
                        // On fetch failure the last cached config is used instead, so a previously
                        // fetched value can still supply the URL.
                        config = ParseConfig.getCurrentConfig();
                    }

                    // The key name comes from a string resource; a missing key yields the literal
                    // default "Not found".
                    String webUrl = config.getString(getString(R.string.config_key), "Not found");

                    if (url != null) {
                        webUrl += url;
                    }

                    Log.d("TAG", String.format("URL From Config = %s", webUrl));

                    // Runs inside the config callback, so the load happens only after the fetch or
                    // the cached fallback completes.
                    mWebView.loadUrl(webUrl);
                }
            });
        } else {
            String webUrl = url;
            if (!url.startsWith("http")) {
                webUrl = "https://" + url;
            }

            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            Log.i("URL", "new");
        }

    }

    /**
     * Calls the page's bht.SubmitBarcode with the scanned value as a JavaScript string literal, or
     * with null when nothing was scanned, using the same KitKat split as onPageFinished.
     */
    public void prepareAlbumUrl() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript("bht.SubmitBarcode(" + barcodeLiteral() + ");", null);
        } else {
            mWebView.loadUrl("javascript:bht.SubmitBarcode(" + Uri.encode(barcodeLiteral()) + ");");
        }
    }

    private String barcodeLiteral() {
        // JSONObject.quote adds surrounding quotes and escapes quotes and backslashes, so a
        // scanned 123 becomes "123" inside the script.
        return albumBarcode == null ? "null" : JSONObject.quote(albumBarcode);
    }

    // make a javascript interface
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Dispatch an action sent from the web page as JSON
         */
        @JavascriptInterface
        public void receive(String jsonData) {
            // Called by the WebView from page script on a background thread, not the main thread.
            // Both fields default to empty, so JSON without "action" falls to the default case and
            // does nothing.
            String action = "";
            String value = "";
            try {
                // Malformed JSON throws JSONException, caught below, so the page receives no error
                // back.
                JSONObject data = new JSONObject(jsonData);
                if (data.has("action")) {
                    action = data.getString("action");
                }
                if (data.has("value")) {
                    value = data.getString("value");
                }
                // value matters only to the social network actions, where it becomes the profile
                // path appended to their URLs.
                switch (action) {
                    case "barcodeScanner":
                        barcodeLauncher();
                        break;
                    case "requestPermissions":
                        settingsLauncher();
                        break;
                    case "openFacebook":
                        facebookLauncher(value);
                        break;
                    case "openTwitter":
                        twitterLauncher(value);
                        break;
                    case "openInstagram":
                        instagramLauncher(value);
                        break;
                    default:
                        // Don't do anything
                        break;
                }

            } catch (JSONException e) {
                Log.e("Json error", "Exception thrown: " + e);
            }
        }


    }

    /**
     * Starting the activity through the fragment routes the result back to this fragment's
     * onActivityResult under BARCODE_CAPTURE.
     */
    public void barcodeLauncher() {
        Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
        startActivityForResult(intent, BARCODE_CAPTURE);
    }

    public void settingsLauncher() {
        // Opens this app's details page in system settings, where the user can grant permissions;
        // NEW_TASK starts it as a separate task.
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myAppSettings);
    }

    public void facebookLauncher(String socialMediaEnding) {
        Log.i("Facebook", socialMediaEnding);
        PackageManager packageManager = getContext().getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the app is not installed, and that
            // case opens the web profile in a browser instead.
            packageManager.getPackageInfo("com.facebook.katana", 0);
            launchSocialMediaApp("fb://facewebmodal/f?href=https://facebook.com/" + socialMediaEnding);
        } catch (PackageManager.NameNotFoundException e) {
            launchSocialMedia("https://facebook.com/" + socialMediaEnding);
        }
    }

    /**
     * Uses the same probe-then-fallback pattern as facebookLauncher; only the URL forms differ.
     */
    public void twitterLauncher(String socialMediaEnding) {
        PackageManager packageManager = getContext().getPackageManager();
        try {
            packageManager.getPackageInfo("com.twitter.android", 0);
            launchSocialMediaApp("twitter://user?screen_name=" + socialMediaEnding);
        } catch (PackageManager.NameNotFoundException e) {
            launchSocialMedia("https://twitter.com/" + socialMediaEnding);
        }
    }

    public void instagramLauncher(String socialMediaEnding) {
        Log.i("insta", socialMediaEnding);
        PackageManager packageManager = getContext().getPackageManager();
        try {
            packageManager.getPackageInfo("com.instagram.android", 0);
            // Unlike the other launchers, the installed-app case still uses an http URL; the /_u/
            // path is what separates it from the browser fallback.
            launchSocialMediaApp("http://instagram.com/_u/" + socialMediaEnding);
        } catch (PackageManager.NameNotFoundException e) {
            launchSocialMedia("https://instagram.com/" + socialMediaEnding);
        }
    }

    /**
     * Starts from the activity context, while launchSocialMediaApp starts through the fragment;
     * both send an ACTION_VIEW intent for the parsed URI.
     */
    public void launchSocialMedia(String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        mContext.startActivity(launchBrowser);
    }

    public void launchSocialMediaApp(String url) {
        Intent appIntent = new Intent(Intent.ACTION_VIEW);
        appIntent.setData(Uri.parse(url));
        startActivity(appIntent);
    }

    /**
     * Subscribes to the same channel name on both Parse push and Firebase topics, stores the
     * Firebase token on the installation, then saves it in the background.
     */
    public void installationSetUp() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        ParsePush.subscribeInBackground(getString(R.string.channel));

        //get registrationId
        String regId = FirebaseInstanceId.getInstance().getToken();   //grab registrationId
        // getToken returns null until a token has been generated, and in that case the
        // installation is saved without a registrationId.
        if (regId != null) {
            Log.d("------------Reg. ID----", regId);
            installation.put("registrationId", regId);
        }

        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.channel));

        installation.saveInBackground();
    }

    /**
     * Initialized with the fragment instance, so it exists before the createGeofences callback
     * passes it to addGeofences; both callbacks only log.
     */
    private GeofenceController.GeofenceControllerListener geofenceControllerListener = new GeofenceController.GeofenceControllerListener() {
        @Override
        public void onGeofencesUpdated() {
            Log.i("GeofenceContListener", "onGeofencesUpdated");
        }

        @Override
        public void onError() {
            Log.e("GeofenceContListener", "onError");
        }
    };
}
