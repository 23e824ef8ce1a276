/*
 * Sets up the whole process. It first starts ACRA crash reporting, which the annotation configures
 * to ask the user through a dialog built from the listed string and icon resources. It then hands
 * the application to the session, resources and context holders, and releases the session and
 * context references again in onTerminate.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Application;

import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(mailTo = "crashreports@dialer.example",
        mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.crash_toast_text,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title,
        resNotifText = R.string.crash_notif_text,
        resNotifIcon = android.R.drawable.stat_notify_error
)
public class BaseApplication extends Application {

    @Override
    public void onCreate()  {
        super.onCreate();
        // Runs first, so that crashes during the holder setup below can be reported.
        ACRA.init(this);
        AppSessionHolder.getInstance().setApplication(this);
        ResourcesHolder.init(this);
        ContextHolder.setContext(this);

    }

    @Override
    public void onTerminate() {
        // Undoes the session and context registration made in onCreate.
        AppSessionHolder.getInstance().setApplication(null);
        ContextHolder.clearContext();
        super.onTerminate();
    }
}
