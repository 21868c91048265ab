/*
 * Checks that the manifest routes the trusted web activity bind action to DelegationService, and
 * that binding the created service returns an ITrustedWebActivityService stub.
 */
package com.pelreren.enterprise.android.pwa.deltekcostpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {

    @Test
    public void browserBindsTheTrustedWebActivityService() {
        Context context = RuntimeEnvironment.getApplication();
        // The default category and the app's own package limit resolveService to services that
        // this app's manifest declares for the action.
        Intent bind = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE")
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(context.getPackageName());
        assertEquals(DelegationService.class.getName(),
                context.getPackageManager().resolveService(bind, 0).serviceInfo.name);

        // create() runs the service's onCreate, so onBind is called on a fully created service.
        DelegationService service = Robolectric.buildService(DelegationService.class, bind).create().get();

        assertTrue(service.onBind(bind) instanceof ITrustedWebActivityService.Stub);
    }
}
