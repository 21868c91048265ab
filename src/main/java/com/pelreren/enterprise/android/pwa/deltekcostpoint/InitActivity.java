/*
 * Serves as the entry screen. It records any shortcut action in PrefsHelper.shortcut and then does
 * one of three things. It loads a web or bundled asset page passed as intent data into a
 * JavaScript-enabled web view, or hands an address cached under cpurl to LauncherActivity, or
 * shows the bundled init page. LauncherActivity sends its URL entry and init pages back here as
 * intent data.
 */
package com.pelreren.enterprise.android.pwa.deltekcostpoint;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class InitActivity extends AppCompatActivity
{
    private WebView webView;

    /**
     * Returns the cached URL of the PWA to launch, or null if none is stored.
     */
    private String getCachedUrl() {
        SharedPreferences prefs = PrefsHelper.getPrefs(this);
        String cpurl = prefs.getString("cpurl", null);
        // A stored empty string counts as no cached address.
        if (cpurl != null && !cpurl.equals("")) {
            Log.d("pwa.launcher", "InitAct loaded from cache " + cpurl);
            return cpurl;
        } else
            return null;
    }

    /**
     * Returns whether the given URL may be shown in the web view: a web page or one of the
     * pages bundled in the app's assets.
     */
    private static boolean isLoadableUrl(Uri uri) {
        String scheme = uri.getScheme();
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            return true;
        }
        String host = uri.getHost();
        String path = uri.getPath();
        return "file".equalsIgnoreCase(scheme)
                && (host == null || host.isEmpty())
                && path != null
                && path.startsWith("/android_asset/")
                && !path.contains("..");
    }

    /**
     * Maps each known shortcut action to the code LauncherActivity appends as the app query
     * parameter. Any other action resets the code to null, so an earlier shortcut in the same
     * process does not carry over.
     */
    private void applyShortcut() {
        String ss;
        if ("shortcut.launch.TIMESHEET".equals(getIntent().getAction())) {
            PrefsHelper.shortcut = "TMMTIMESHEET";
            ss = "SHORTCUT TIMESHEET launched";
        } else if ("shortcut.launch.DBDHM".equals(getIntent().getAction())) {
            PrefsHelper.shortcut = "DBDHM";
            ss = "SHORTCUT DASHBOARD launched";
        } else if ("shortcut.launch.CTMLEAD".equals(getIntent().getAction())) {
            PrefsHelper.shortcut = "LEADS";
            ss = "SHORTCUT LEADS launched";
        } else if ("shortcut.launch.CTMOPPM".equals(getIntent().getAction())) {
            PrefsHelper.shortcut = "CTMOPPM";
            ss = "SHORTCUT OPPERTUNITIES launched";
        } else {
            PrefsHelper.shortcut = null;
            ss = "NO SHORTCUT";
        }

        Log.d("pwa.launcher", ss);
    }

    private void setLoading(boolean loading)
    {
        final ProgressBar progressBar = findViewById(R.id.progressBar_cyclic);

        // The view is looked up now, but its visibility changes in a later message on this
        // thread's looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(loading ? ProgressBar.VISIBLE : ProgressBar.INVISIBLE);
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the window starts out with the splash drawable as its
        // background.
        getWindow().setBackgroundDrawableResource(R.drawable.splash);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_init);
        setLoading(false);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        applyShortcut();

        // Data that fails isLoadableUrl is ignored, and the cached address or init page is used
        // instead.
        if (getIntent().getData() != null && isLoadableUrl(getIntent().getData()))
        {
            //If intent was launched with a URL, load it in the web view
            webView.loadUrl(getIntent().getDataString());
        }
        else
        {
            //Otherwise launch the cached URL, if there is one
            String cachedUrl = getCachedUrl();
            if (cachedUrl != null && !cachedUrl.equals("")) {
                // This activity is not finished after starting LauncherActivity, so it stays on
                // the back stack.
                Intent intent = new Intent(this, LauncherActivity.class);
                intent.setData(Uri.parse(cachedUrl));
                startActivity(intent);
            }
            else
            {
                //No cached URL: show the initial page
                webView.loadUrl("file:///android_asset/pwa_android_init.htm");
            }
        }
    }
}
