package com.elvalio.itelmobiledialer.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host configuration: the framework's TabSpec runs instead of Robolectric's fake. */
@Implements(TabHost.TabSpec.class)
public class HostTabSpecShadow {
}
