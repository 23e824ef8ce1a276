package com.elvalio.itelmobiledialer.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Host configuration: TabActivity's own code runs. */
@Implements(TabActivity.class)
public class HostTabActivityShadow extends HostActivityGroupShadow {
}
