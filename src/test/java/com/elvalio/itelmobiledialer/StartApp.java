package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.StartUpActivtiy;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host's part only. Starts the stand-in servers on loopback, points the app at them,
 * grants what StartUpActivtiy asks for (as a user tapping Allow), launches StartUpActivtiy, starts
 * the screens the app asks for, and prints what the screen shows, then its menu's entries.
 * -Daccount=NUMBER:PASSWORD stores that account (held by the stand-in switch) as a completed signup would;
 * -Dsignup=NUMBER signs up with that number on the signup screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost host = new TestHost();
        host.startOperatorServers();
        // Empty when -Daccount is unset, so neither account branch runs.
        String account = System.getProperty("account", "");
        if (account.contains(":")) {
            // Splits at every ":", so a password containing ":" is cut at its first one.
            host.useAccount(account.split(":")[0], account.split(":")[1], 12.50);
        }
        // Granted before StartUpActivtiy is created, because it asks for them as it starts.
        TestHost.allowPermissions();
        Activity screen = Robolectric.buildActivity(StartUpActivtiy.class).setup().get();
        screen = followStarts(screen);
        // A stored account registers without signing up; otherwise the app is given time to reach
        // the signup screen.
        if (account.contains(":")) {
            TestHost.waitUntil(() -> SIPProvider.registered);
        } else {
            pause(3000);
            screen = followStarts(screen);
            String number = System.getProperty("signup", "");
            if (number.length() > 0 && screen.findViewById(R.id.phone_number) != null) {
                // the user types a number on the signup screen and confirms it
                System.out.println("=== " + screen.getClass().getSimpleName() + ": typing " + number);
                ((TextView) screen.findViewById(R.id.phone_number)).setText(number);
                // Signup asks for confirmation in an alert dialog; its positive button is tapped
                // next.
                screen.findViewById(R.id.signup).performClick();
                ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                // A final copy for the lambda, since screen is reassigned.
                Activity signup = screen;
                TestHost.waitUntil(() -> signup.isFinishing() && SIPProvider.registered);
                // The signup screen was the last one launched. Once it finishes, the one launched
                // before it is in front. This needs at least two launches.
                screen = launched.get(launched.size() - 2);
            }
        }
        pause(1000); // the service's last updates reach the screen
        System.out.println("=== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(screen);
        // The menu is printed only when both calls return true, as the framework shows a menu only
        // then.
        if (screen.onCreateOptionsMenu(menu) && screen.onPrepareOptionsMenu(menu)) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    System.out.println("menu: " + menu.getItem(i).getTitle());
                }
            }
        }
        host.stop();
    }

    /**
     * Static: it keeps every activity launched across calls, in launch order.
     */
    private static final java.util.List<Activity> launched = new java.util.ArrayList<>();

    /** Launches each activity the app starts, as Android would; returns the last one. */
    public static Activity followStarts(Activity current) {
        Intent next;
        // Drains the queue of started intents, including those started by activities built in this
        // loop.
        while ((next = shadowOf(TestHost.app()).getNextStartedActivity()) != null) {
            // Intents without a component target other apps; they are logged and dropped.
            if (next.getComponent() == null) {
                System.out.println("not launched (for another app): " + next);
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // setup runs create, start and resume, and makes the activity visible, with the
                // intent the app sent.
                current = Robolectric.buildActivity(type, next).setup().get();
                launched.add(current);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Runs the tasks the new screen posted before the next intent is read.
            TestHost.idle();
        }
        return current;
    }

    private static void pause(long ms) {
        // A wall-clock wait that runs the main looper every 50 ms, so server threads and posted
        // tasks both progress.
        long until = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < until) {
            TestHost.idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // When interrupted, stops waiting early.
                return;
            }
        }
    }

    /** The texts of the views a user sees. */
    static void print(View view) {
        // Skips hidden views and views entirely off screen, along with their children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
