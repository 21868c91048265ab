/*
 * Service that keeps the browser helper's trusted DelegationService behavior, adding nothing in
 * onCreate.
 */
package com.pelreren.enterprise.android.pwa.deltekcostpoint;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService
{

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
