package com.pelreren.enterprise.android.pwa.deltekcostpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PrefsHelper.getPrefs(context);

    @Before
    public void noShortcut() {
        PrefsHelper.shortcut = null;
    }

    private static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void cpschemeLinkReachesLauncherActivityWhichChecksTheHttpsSite() {
        Intent link = link("cpscheme://localhost/cpweb/home");
        assertEquals(LauncherActivity.class.getName(),
                context.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        LauncherActivity activity = start(LauncherActivity.class, link);

        assertEquals("https://localhost/cpweb/home?NATIVEAPP=TRUE", activity.getLaunchingUrl().toString());
    }

    @Test
    public void linkOrCpurlEndingInClearForgetsTheSite() {
        for (Intent clear : new Intent[] {link("cpscheme://localhost/clear"),
                link("cpscheme://localhost/cpweb").putExtra("cpurl", "https://localhost/cpweb/clear")}) {
            prefs.edit().putString("cpurl", "https://localhost/cpweb").commit();

            Intent next = shadowOf(start(LauncherActivity.class, clear)).getNextStartedActivity();

            assertFalse(prefs.contains("cpurl"));
            assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("file:///android_asset/pwa_android_init.htm",
                    InitActivityTest.shownUrl(start(InitActivity.class, next)));
        }
    }
}
