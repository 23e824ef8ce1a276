package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;

/**
 * The in-call screen. Only what the code built so far uses: CallAlertPlayer reads speakerOn
 * (the user's speaker choice) when the ringing stops.
 */
public class CallFrameGUIActivity extends Activity {

    public static boolean speakerOn;
}
