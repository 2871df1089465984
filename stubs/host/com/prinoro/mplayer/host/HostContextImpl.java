/*
 * Part of the host stand-in: Android lets an app whose target SDK is below 21 start a service with
 * an implicit intent, as this app and its widget do; Robolectric refuses every implicit one.
 */
package com.prinoro.mplayer.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {
    @Override
    protected void validateServiceIntent(Intent intent) {
        // Below Lollipop no warning is logged, unlike Android for implicit service intents.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(intent);
        }
    }
}
