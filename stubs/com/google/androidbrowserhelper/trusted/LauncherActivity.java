/*
 * Stand-in for android-browser-helper's newer LauncherActivity: the served 2.0.0 one launches in
 * onCreate and has neither launchTwa() nor shouldLaunchImmediately(). This one offers just the
 * members the app calls and hands the launch on to 2.0.0's TwaLauncher and LauncherActivityMetadata.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) {
            launchTwa();
        }
    }

    /** Whether onCreate launches the site at once. */
    protected boolean shouldLaunchImmediately() {
        return true;
    }

    /** The intent's data, else the default URL that the manifest gives this activity. */
    protected Uri getLaunchingUrl() {
        if (getIntent().getData() != null) {
            return getIntent().getData();
        }
        String defaultUrl = LauncherActivityMetadata.parse(this).defaultUrl;
        return defaultUrl == null ? null : Uri.parse(defaultUrl);
    }

    /** Opens getLaunchingUrl() in the browser as a Trusted Web Activity. */
    protected void launchTwa() {
        new TwaLauncher(this).launch(getLaunchingUrl());
    }
}
