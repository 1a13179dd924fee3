package com.evnorix.evnorix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric hands Activity.startActivityIfNeeded to a system service proxy that starts nothing;
 * here it starts the activity for a result, as Android does when it is not already on top, so the
 * start and the tests see it among the started activities.
 */
@Implements(Activity.class)
public class StartActivityIfNeededShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        activity.startActivityForResult(intent, requestCode, options);
        return true;
    }
}
