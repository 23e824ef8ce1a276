package com.elvalio.itelmobiledialer.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Host configuration: ActivityGroup's own code runs, so its child activities start. */
@Implements(ActivityGroup.class)
public class HostActivityGroupShadow extends HostActivityShadow {
}
