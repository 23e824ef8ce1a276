package com.elvalio.itelmobiledialer.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host configuration: a child activity of a TabActivity sees its real parent. */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {
    @RealObject
    private Activity real;

    @Implementation
    @Override
    public Activity getParent() {
        Activity parent = super.getParent();
        // When Robolectric reports no parent, the framework's mParent field is read so a tab's
        // child activity reaches its TabActivity.
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
    }
}
