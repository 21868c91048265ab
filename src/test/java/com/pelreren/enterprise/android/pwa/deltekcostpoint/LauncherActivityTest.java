/*
 * Drives LauncherActivity under Robolectric against a MockWebServer that plays the site over HTTPS
 * on localhost and serves its Digital Asset Links file. Each test saves or passes a site address,
 * queues an assetlinks.json body, starts the activity, and waits in awaitCheck for the trust
 * check, which runs off the UI thread, to start the next activity or show a dialog. Tests share
 * the preferences from PrefsHelper under the key cpurl, which they set before a start and inspect
 * after, and the default HTTPS socket factory that startSite installs. start, sign and awaitCheck
 * are also used by InitActivityTest and Start.
 */
package com.pelreren.enterprise.android.pwa.deltekcostpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PrefsHelper.getPrefs(context);

    /**
     * Answers requests with bodies in the order serveAssetLinks queues them, so each test queues
     * one body for each check it expects.
     */
    private final MockWebServer site = new MockWebServer();
    /**
     * Set in startSite, because the port is only known once the server has started.
     */
    private String siteUrl;

    /** SHA-256 fingerprint of the signing certificate that the app is given below, bytes 1, 2, 3. */
    private static final String FINGERPRINT =
            "03:90:58:C6:F2:C0:CB:49:2C:53:3B:0A:4D:14:EF:77:CC:0F:78:AB:CC:CE:D5:28:7D:84:A1:A2:01:1C:FB:81";

    /** Serves the site over HTTPS on this machine, with a certificate that the app's connections trust. */
    @Before
    public void startSite() throws Exception {
        // PrefsHelper.shortcut is static, so it is cleared here to keep a value left by an earlier
        // test from changing this test's launch.
        PrefsHelper.shortcut = null;
        // The app needs a signing certificate before any check runs, since the check compares the
        // listing's fingerprints with the app's certificate.
        sign(context);
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        site.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // Every HttpsURLConnection now trusts only this certificate, which lets the app's fetch of
        // assetlinks.json accept the server's self-made certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        site.start();
        siteUrl = "https://localhost:" + site.getPort() + "/cpweb";
    }

    /** Installs the app signed, as on a device, with a certificate of the bytes 01 02 03. */
    static void sign(Context context) {
        // Replaces the signatures in Robolectric's installed package info, which is what the
        // package manager reports for the app.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
    }

    @After
    public void stopSite() throws Exception {
        site.shutdown();
    }

    private void serveAssetLinks(String body) {
        site.enqueue(new MockResponse().setBody(body));
    }

    /**
     * Builds a one-statement asset links list granting handle_all_urls to the given package and
     * fingerprint; a different package or fingerprint yields a listing the check must reject.
     */
    private static String listing(String packageName, String fingerprint) {
        return "[{\"relation\": [\"delegate_permission/common.handle_all_urls\"],"
                + " \"target\": {\"namespace\": \"android_app\", \"package_name\": \"" + packageName + "\","
                + " \"sha256_cert_fingerprints\": [\"" + fingerprint + "\"]}}]";
    }

    private String listing() {
        return listing(context.getPackageName(), FINGERPRINT);
    }

    /** Starts LauncherActivity and returns the intent it hands the browser. */
    private Intent launch(Intent intent) throws Exception {
        // takeRequest blocks until the check's request arrives, and its path proves the check
        // fetched the asset links file rather than another address.
        Intent browser = shadowOf(awaitCheck(start(LauncherActivity.class, intent))).getNextStartedActivity();
        assertEquals("/.well-known/assetlinks.json", site.takeRequest().getPath());
        return browser;
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() runs the activity through create, start and resume; idling the main looper then
        // runs the tasks posted during those steps.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits until LauncherActivity's trust check, run off the UI thread, starts an activity or shows a dialog. */
    static <T extends Activity> T awaitCheck(T activity) throws InterruptedException {
        // Polls at most 150 times with 100 ms sleeps, about 15 seconds, idling the main looper
        // each round so results posted back from the background check run; it stops early once an
        // activity was started or a dialog is showing, and returns either way, leaving the
        // caller's assertions to report a timeout.
        for (int i = 0; i < 150 && shadowOf(activity).peekNextStartedActivity() == null
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static Intent link(String url) {
        // The BROWSABLE category matches the link filter that LauncherActivity declares for links
        // opened from outside the app.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    @Test
    public void cpschemeLinkReachesLauncherActivityWhichChecksTheHttpsSite() throws Exception {
        Intent link = link("cpscheme://localhost/cpweb/home");
        assertEquals(LauncherActivity.class.getName(),
                context.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        LauncherActivity activity = awaitCheck(start(LauncherActivity.class, link));

        assertEquals("https://localhost/cpweb/home?NATIVEAPP=TRUE", activity.getLaunchingUrl().toString());
    }

    @Test
    public void linkOrCpurlEndingInClearForgetsTheSite() throws Exception {
        // One case clears through a link path ending in /clear, the other through a cpurl extra
        // ending in /clear; both must remove the saved site and open the first-run page.
        for (Intent clear : new Intent[] {link("cpscheme://localhost/clear"),
                link("cpscheme://localhost/cpweb").putExtra("cpurl", "https://localhost/cpweb/clear")}) {
            // Saved again before each start, so its removal can only come from this intent.
            prefs.edit().putString("cpurl", "https://localhost/cpweb").commit();

            Intent next = shadowOf(awaitCheck(start(LauncherActivity.class, clear))).getNextStartedActivity();

            assertFalse(prefs.contains("cpurl"));
            assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("file:///android_asset/pwa_android_init.htm",
                    InitActivityTest.shownUrl(start(InitActivity.class, next)));
        }
    }

    @Test
    public void listedSiteIsSavedAndOpenedInTheBrowser() throws Exception {
        LauncherActivity activity = start(LauncherActivity.class, link("cpscheme://localhost/cpweb").putExtra("cpurl", siteUrl));
        // No response has been queued yet, so the check cannot have finished: the spinner is
        // visible and no dialog has been made.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar_cyclic).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        serveAssetLinks(listing());

        Intent browser = shadowOf(awaitCheck(activity)).getNextStartedActivity();
        assertEquals("/.well-known/assetlinks.json", site.takeRequest().getPath());

        // A trusted site is saved exactly as passed in cpurl and opened with ?NATIVEAPP=TRUE
        // appended.
        assertEquals(siteUrl, prefs.getString("cpurl", null));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(siteUrl + "?NATIVEAPP=TRUE", browser.getDataString());
    }

    @Test
    public void unlistedSiteOrBadJsonIsForgottenWithItsReason() throws Exception {
        // Three rejections: a listing for another package, a listing whose fingerprint is altered,
        // and a body that is not JSON; the first two give the untrusted message, the last the
        // invalid json message.
        String[][] cases = {{listing("com.example.other", FINGERPRINT), "This site is not a trusted Costpoint deployment."},
                {listing(context.getPackageName(), FINGERPRINT.replace("03:", "04:")),
                        "This site is not a trusted Costpoint deployment."},
                {"<html>not json</html>", "Invalid json file"}};
        for (String[] served : cases) {
            // Saved again on each pass, because every failed check removes it.
            prefs.edit().putString("cpurl", siteUrl).commit();
            serveAssetLinks(served[0]);

            LauncherActivity activity = awaitCheck(start(LauncherActivity.class, new Intent(context, LauncherActivity.class)
                    .setData(Uri.parse(siteUrl))));

            assertFalse(prefs.contains("cpurl"));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Verifying Target Website", shadowOf(dialog).getTitle());
            // The message ends with a newline and then the reason, so only that tail is compared.
            assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\n" + served[1]));
            assertNull(shadowOf(activity).getNextStartedActivity());
            // Pressing the positive button leads to the bundled address-entry page,
            // pwa_android_url.htm.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("file:///android_asset/pwa_android_url.htm",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void launcherIconWithASavedSiteLaunchesItWithoutAsking() throws Exception {
        prefs.edit().putString("cpurl", siteUrl).commit();
        serveAssetLinks(listing());

        // With a site saved, InitActivity forwards to LauncherActivity with that address as the
        // intent data instead of showing the first-run page.
        Intent next = shadowOf(start(InitActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER))).getNextStartedActivity();

        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(siteUrl, next.getDataString());
        // The forwarded intent is then run through LauncherActivity itself to check the full
        // launch.
        assertEquals(siteUrl + "?NATIVEAPP=TRUE", launch(next).getDataString());
    }

    @Test
    public void launcherShortcutsLaunchTheSavedSiteWithTheirApp() throws Exception {
        // The app value each shortcut action must add to the launch address.
        Map<String, String> apps = Map.of("shortcut.launch.TIMESHEET", "TMMTIMESHEET", "shortcut.launch.DBDHM", "DBDHM",
                "shortcut.launch.CTMLEAD", "LEADS", "shortcut.launch.CTMOPPM", "CTMOPPM");
        // The shortcuts XML is found through InitActivity's android.app.shortcuts meta-data, so
        // the test follows what the manifest declares.
        ActivityInfo init = context.getPackageManager().getActivityInfo(
                new ComponentName(context, InitActivity.class), PackageManager.GET_META_DATA);
        XmlResourceParser shortcuts = context.getResources().getXml(init.metaData.getInt("android.app.shortcuts"));
        String android = "http://schemas.android.com/apk/res/android";
        int launched = 0;
        // Each intent element is one shortcut; its action and targetClass build the intent as the
        // launcher would.
        for (int event = shortcuts.next(); event != XmlPullParser.END_DOCUMENT; event = shortcuts.next()) {
            if (event == XmlPullParser.START_TAG && shortcuts.getName().equals("intent")) {
                String action = shortcuts.getAttributeValue(android, "action");
                prefs.edit().putString("cpurl", siteUrl).commit();
                serveAssetLinks(listing());

                Intent next = shadowOf(start(InitActivity.class, new Intent(action)
                        .setClassName(context, shortcuts.getAttributeValue(android, "targetClass"))))
                        .getNextStartedActivity();

                // For example, shortcut.launch.TIMESHEET must open the site with
                // ?NATIVEAPP=TRUE&app=TMMTIMESHEET.
                assertEquals(siteUrl + "?NATIVEAPP=TRUE&app=" + apps.get(action), launch(next).getDataString());
                launched++;
            }
        }
        // The count makes sure exactly four shortcuts were found and tested, so an emptied or
        // shrunken shortcuts file cannot pass.
        assertEquals(4, launched);
    }
}
