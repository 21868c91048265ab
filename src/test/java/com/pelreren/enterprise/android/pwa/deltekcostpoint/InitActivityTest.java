/*
 * Checks InitActivity: the launcher intent resolves to it, and it shows the bundled first-run page
 * in a JavaScript-enabled WebView with the action bar hidden and the spinner invisible. An address
 * handed in as intent data is shown only when it is a bundled asset page or an https address;
 * anything else falls back to the first-run page. start and shownUrl are shared with
 * LauncherActivityTest.
 */
package com.pelreren.enterprise.android.pwa.deltekcostpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    /**
     * Uses LauncherActivityTest.start, which also idles the main looper so work posted during
     * setup has run.
     */
    private static InitActivity start(Intent intent) {
        return LauncherActivityTest.start(InitActivity.class, intent);
    }

    /**
     * Reads, through Robolectric's WebView shadow, the last URL the activity loaded.
     */
    static String shownUrl(InitActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void launcherIconShowsTheFirstRunPage() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        assertEquals(InitActivity.class.getName(),
                context.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);

        InitActivity activity = start(launcher);

        assertEquals("file:///android_asset/pwa_android_init.htm", shownUrl(activity));
        assertTrue(((WebView) activity.findViewById(R.id.webView)).getSettings().getJavaScriptEnabled());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar_cyclic).getVisibility());
    }

    @Test
    public void showsABundledOrWebPageHandedInButNoOtherScheme() {
        Context context = RuntimeEnvironment.getApplication();
        for (String page : new String[] {"file:///android_asset/pwa_android_url.htm", "https://localhost/cpweb"}) {
            assertEquals(page, shownUrl(start(new Intent(context, InitActivity.class).setData(Uri.parse(page)))));
        }
        for (String other : new String[] {"file:///sdcard/page.htm", "javascript:alert(1)"}) {
            assertEquals("file:///android_asset/pwa_android_init.htm",
                    shownUrl(start(new Intent(context, InitActivity.class).setData(Uri.parse(other)))));
        }
    }
}
