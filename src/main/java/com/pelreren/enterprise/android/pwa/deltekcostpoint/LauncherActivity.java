/*
 * Chooses which web address to open as a trusted web activity and checks that host before
 * launching. onCreate shows the loading layout and starts launchTwa on a new thread. launchTwa
 * takes the address from a cpscheme intent or from the base class. verifyTrust then fetches the
 * host's asset-links file through TrustCheckTask and polls until the task finishes or times out.
 * On success the address is cached under cpurl and the base launch runs on the UI thread, with
 * getLaunchingUrl supplying the address plus extra query parameters. On failure the cache is
 * cleared and a dialog leads to the bundled URL entry page.
 */
package com.pelreren.enterprise.android.pwa.deltekcostpoint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {
    /**
     * Runs on an AsyncTask worker. It downloads the text at params[0] and parses it as a JSON
     * array. trustError stays empty only if some entry's target names this app's package and lists
     * its signing fingerprint. Every failure ends as a message in trustError.
     */
    class TrustCheckTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params)
        {
            trustError = "";
            try
            {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                InputStream stream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder builder = new StringBuilder();

                String line = null;
                try {
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } finally {
                    reader.close();
                }

                // A body whose top level is not an array throws JSONException and is reported as
                // invalid JSON.
                JSONArray json = new JSONArray(builder.toString());
                boolean verify = false;

                for (int i = 0; i < json.length(); i++) {
                    // An entry lacking target or package_name throws JSONException, which fails
                    // the whole check instead of skipping that entry.
                    String packageName = json.getJSONObject(i).getJSONObject("target").getString("package_name");
                    if (getApplicationContext().getApplicationInfo().packageName.equals(packageName)
                            && listsSigningCertificate(json.getJSONObject(i).getJSONObject("target")))
                        verify = true;
                }

                if (!verify) {
                    trustError = "This site is not a trusted Costpoint deployment.";
                }
            }
            catch (JSONException e) {
                Log.d("pwa.launcher", "Exception " + e.getMessage(), e);
                trustError = "Invalid json file";
            }
            catch (FileNotFoundException e) {
                Log.d("pwa.launcher", "Exception " + e.getMessage(), e);
                trustError = "Invalid Asset " +e.getMessage();
            }
            catch (Exception e) {
                Log.d("pwa.launcher", "Exception " + e.getMessage(), e);
                trustError = "Error: " + e.getMessage();
            }
            // Reached on every path, because each catch only records a message. It comes after
            // trustError is written so the poller reads the final message.
            trustChecked = true;
            return null;
        }
    }

    ProgressBar progressBar;
    private Uri launchUri = null;
    /**
     * Written by the task's worker thread and read by the polling thread in verifyTrust, hence
     * volatile.
     */
    private volatile boolean trustChecked = false;
    private volatile String trustError = "";

    private void setupViews() {
        //Show the loading page until the launch URL is determined.
        setContentView(R.layout.activity_init);
        progressBar = findViewById(R.id.progressBar_cyclic);
        setLoadingVisible(true);
        WebView webView = findViewById(R.id.webView);
        webView.setVisibility(WebView.INVISIBLE);

        // launchTwa gets its own thread because verifyTrust can block for about eleven seconds.
        new Thread(this::launchTwa).start();
    }

    private void redirectTo(String url) {
        Intent intent = new Intent(this, InitActivity.class);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void setLoadingVisible(boolean loading)
    {
                progressBar.setVisibility(loading ? ProgressBar.VISIBLE : ProgressBar.INVISIBLE);
    }

    /** Whether the asset-links target lists the SHA-256 fingerprint of this app's signing certificate. */
    private boolean listsSigningCertificate(JSONObject target) throws Exception {
        Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        StringBuilder fingerprint = new StringBuilder();
        // Builds an uppercase, colon-separated hex SHA-256 of the first signature; for example,
        // bytes 0x0A and 0xFF become "0A:FF".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())) {
            fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        JSONArray fingerprints = target.optJSONArray("sha256_cert_fingerprints");
        // A target with no sha256_cert_fingerprints array yields false instead of throwing.
        for (int i = 0; fingerprints != null && i < fingerprints.length(); i++) {
            if (fingerprint.toString().equalsIgnoreCase(fingerprints.getString(i)))
                return true;
        }
        return false;
    }

    private boolean verifyTrust(Uri launchUri) {
        String host = launchUri.getHost();
        // Without a host, the first path segment stands in for it. A positive port is appended, so
        // host h with port 8443 is checked as h:8443.
        if (host == null)
            host = launchUri.getPathSegments().get(0);
        if (launchUri.getPort() > 0)
            host = host + ":" + launchUri.getPort();
        trustChecked = false;
        // Each pass checks trustChecked, sleeps one second and stops once the counter passes 10.
        // So the wait lasts about 11 seconds before trustError reports a timeout.
        int loopLimit = 10;
        try {
            new TrustCheckTask().execute("https://" + host + "/.well-known/assetlinks.json");
            int i = 0;
            while(!trustChecked) {
                Log.d("pwa.launcher","Wait a sec");
                i++;
                Thread.sleep(1000);
                if (i > loopLimit) {
                    trustError = "timeout waiting on "+host;
                    break;
                }
            }
        }
        catch (Exception e) {
            Log.d("pwa.launcher", "Exception " + e.getMessage(), e);
            trustError = "Error: " + e.getMessage();
        }
        // Success means only that no message was recorded; null counts the same as empty.
        return (trustError == null || trustError.equals(""));
    }

    ////////////////////////////////////////////////////////
    //Determine which URL we should be launching
    ////////////////////////////////////////////////////////
    @Override
    protected Uri getLaunchingUrl() {
        // With no address decided, this redirects to the bundled URL entry page and supplies none.
        if (launchUri == null) {
            Log.d("pwa.launcher", "Launch URL is null. Redirecting to URL page");
            redirectTo("file:///android_asset/pwa_android_url.htm");
            return null;
        }
        //Add the native app hint parameter
        Uri appendedUri = launchUri.buildUpon()
                .appendQueryParameter("NATIVEAPP", "TRUE")
                .build();

        if (PrefsHelper.shortcut != null) {
            appendedUri = appendedUri.buildUpon()
            .appendQueryParameter("app", PrefsHelper.shortcut)
                .build();
        }

        Log.d("pwa.launcher", "Using URL " + appendedUri);
        return appendedUri;
    }

    @Override
    protected void launchTwa() {
        launchUri = null;
        SharedPreferences prefs = PrefsHelper.getPrefs(this);
        try {
            // Only a data scheme starting with cpscheme, in any case, picks the address here, and
            // a non-empty cpurl extra wins over the data.
            if (getIntent().getData() != null && getIntent().getData().getScheme() != null && getIntent().getData().getScheme().toLowerCase().startsWith("cpscheme")) {
                Bundle extras = getIntent().getExtras();
                String cpurl = extras != null ? extras.getString("cpurl") : null;
                if (cpurl != null && !cpurl.equals("")) {
                    Log.d("pwa.launcher", "LAUNCHCP extras cpurl " + cpurl);
                    launchUri = Uri.parse(cpurl);
                } else {
                    Uri inputUri = getIntent().getData();
                    URL newUrl = new URL("https", inputUri.getHost(), inputUri.getPath());
                    cpurl = newUrl.toString();
                    launchUri = Uri.parse(cpurl);
                    Log.d("pwa.launcher", "LAUNCHCP URL " + newUrl.toString());
                }
                //////////////////////////////////////////////////////////////
                //To start over and clear settings
                if (cpurl.toLowerCase().endsWith("clear")) {
                    Log.d("pwa.launcher", "Clearing cached URL");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("cpurl");
                    editor.commit();
                    redirectTo("file:///android_asset/pwa_android_init.htm");
                    return;
                }
                //////////////////////////////////////////////////////////////
            }
        }
        catch (Exception e) {
            Log.d("pwa.launcher", "Exception " + e.getMessage(), e);
        }
        // When the intent supplied no address, or building it failed, the base class's own
        // getLaunchingUrl provides one, not this class's override.
        if (launchUri == null) {
            launchUri = super.getLaunchingUrl();
        }

        if(!verifyTrust(launchUri)) {   //returns false for every site without a valid trust file
            Log.d("pwa.launcher", "Abort Launching due to missing trust");

            // Clearing the cache on failure keeps InitActivity from relaunching this address on
            // the next start.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("cpurl");
            editor.commit();

            if(trustError != null && !trustError.equals("")) {

                Log.d("pwa.launcher", "jsonError:  " + trustError);
                runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Verifying Target Website");
                    builder.setMessage("Site doesn't appear to be valid Costpoint URL or the service is temporarily down. \n" + trustError);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button

                            redirectTo("file:///android_asset/pwa_android_url.htm");
                            Log.d("pwa.launcher", "Validation failed. Redirect to static page");
                        }
                    });
                    // Not cancelable, so OK, which opens the URL entry page, is the only way out.
                    builder.setCancelable(false);
                    // Create the AlertDialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
            }
        }
        else {
            Log.d("pwa.launcher", "Validation passed.");

            SharedPreferences.Editor editor = prefs.edit();
            // Caching the verified address lets InitActivity go straight to launching it on later
            // starts.
            editor.putString("cpurl", launchUri.toString());
            editor.commit();
            runOnUiThread(() -> super.launchTwa());
        }
    }

    /**
     * False keeps the base class from launching on its own, leaving the launch to the thread
     * started in setupViews.
     */
    @Override
    protected boolean shouldLaunchImmediately() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setBackgroundDrawableResource(R.drawable.splash);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setupViews();
    } // end of onCreate
}
