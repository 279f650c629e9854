/*
 * Stand-in for the device's rule on implicit service intents: like Android itself, it refuses
 * them only for apps that target API 21 or higher (Robolectric refuses them for every target).
 * Registered in src/test/resources/robolectric.properties.
 */
package com.telbenex.launcher;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class DeviceContextImpl extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
