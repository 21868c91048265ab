/*
 * Opens the app's private preferences file and holds the shortcut code that InitActivity sets and
 * LauncherActivity reads.
 */
package com.pelreren.enterprise.android.pwa.deltekcostpoint;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper
{
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(
                context.getPackageName() + "pelreren.costpoint", Context.MODE_PRIVATE);
    }

    protected static String shortcut = null;
}
