/*
 * Application subclass whose onCreate only defers to the platform default.
 */
package com.pelreren.enterprise.android.pwa.deltekcostpoint;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
