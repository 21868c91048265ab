package com.pelreren.enterprise.android.pwa.deltekcostpoint;

import com.google.androidbrowserhelper.trusted.l;

public class DelegationService extends l
{

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
