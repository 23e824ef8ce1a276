package com.elvalio.itelmobiledialer.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host configuration: the framework's TabHost runs instead of Robolectric's fake. */
@Implements(TabHost.class)
public class HostTabHostShadow extends ShadowViewGroup {
}
