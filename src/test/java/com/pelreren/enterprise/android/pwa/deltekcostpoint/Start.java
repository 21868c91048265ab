/*
 * Starts the app as Android would and follows each activity it starts, printing the screen, its
 * WebView address and any dialog, and accepting that dialog. System properties choose the first
 * intent: data gives a browsable view link with an optional cpurl extra, action a shortcut intent
 * for InitActivity, otherwise the launcher intent. The loop resolves each next intent within the
 * app's package and ends when an activity starts nothing or an intent has no activity in the app.
 */
package com.pelreren.enterprise.android.pwa.deltekcostpoint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's host: starts it as Android would and prints each screen. Run by the README's start
 * command: -Ddata=URL (with -Dcpurl=…) opens a link, -Daction=… a launcher shortcut, else the icon.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app must be signed before LauncherActivity's trust check, which compares the site's
        // listing with this certificate.
        LauncherActivityTest.sign(context); // the certificate's fingerprint is in the README
        String data = System.getProperty("data");
        String action = System.getProperty("action");
        Intent intent;
        if (data != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).addCategory(Intent.CATEGORY_BROWSABLE)
                    .putExtra("cpurl", System.getProperty("cpurl"));
        } else if (action != null) {
            intent = new Intent(action).setClass(context, InitActivity.class);
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // Limiting resolution to the app's package means an intent handled only elsewhere, such as
        // the browser view, resolves to nothing and ends the run.
        intent.setPackage(context.getPackageName());
        while (intent != null) {
            ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
            if (target == null) {
                System.out.println("handed outside the app: " + intent.getAction() + " " + intent.getData());
                return;
            }
            // Setting the resolved class makes the intent explicit, as Android delivers it to the
            // chosen activity.
            intent.setClassName(context, target.activityInfo.name);
            Activity activity = Robolectric.buildActivity(activityClass(target), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            if (activity instanceof LauncherActivity) {
                // Only LauncherActivity runs its check off the UI thread, so only it needs waiting
                // for.
                LauncherActivityTest.awaitCheck(activity);
            }
            WebView webView = activity.findViewById(R.id.webView);
            System.out.println("screen: " + activity.getClass().getSimpleName() + ", web view: "
                    + (webView.getVisibility() == WebView.VISIBLE ? shadowOf(webView).getLastLoadedUrl() : "hidden"));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
                // Accepting the dialog lets the flow go on, e.g. a failed check then opens the
                // address-entry page.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A null intent ends the loop when the activity started nothing.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ResolveInfo target) {
        try {
            // Loads the resolved class by name; a class that cannot be loaded is rethrown as
            // IllegalStateException and fails the run.
            return (Class<? extends Activity>) Class.forName(target.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
