/*
 * Shared base for the Robolectric tests. It clears the static state that MainActivity and
 * PlayerActivity keep across tests, then offers helpers that act out a user's steps and read back
 * what the screens show. Work scheduled by the activities runs only when idle advances the paused
 * main looper, so every helper that starts work ends by idling past one poll. The helpers are
 * meant to be called in order: startMain first, then addStream or submitStreamId, and
 * startWithSavedDemo combines these into a saved but stopped stream.
 */
package com.dallera.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests share: a fresh start of the app and the steps a user takes on its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The demo stream's ID, used throughout: the tests expect it to be shown as "123 123 123", and
     * typed input such as "123-123-123 " to be read as this value.
     */
    static final int DEMO = 123123123;

    /**
     * channels and running are statics and survive from one test to the next in the same JVM.
     * Without this reset, one test's saved streams or open player would leak into the next.
     */
    @Before
    public void resetStatics() {
        MainActivity.channels = null;
        PlayerActivity.running = false;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main screen's poller (every 250 ms) and the player's checker (every second) run. */
    static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs every task that falls due in that
        // span. 300 ms therefore covers at least one 250 ms poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 300 ms is longer than one poll interval, so the activity has already taken in the
        // client's first state when it is returned.
        idle(300);
        return activity;
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static PopupWindow latestPopup() {
        return shadowOf(app()).getLatestPopupWindow();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        return shadowOf(latestDialog()).getMessage().toString();
    }

    static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.ChannelList);
    }

    /** Taps the round button at the bottom and returns the add-stream popup's view. */
    static View openAddStream(MainActivity activity) {
        ViewGroup background = activity.findViewById(R.id.background);
        // The round button is found by position as the background's last child, so changing the
        // order of that layout's children breaks every test that adds a stream.
        background.getChildAt(background.getChildCount() - 1).performClick();
        return latestPopup().getContentView();
    }

    /** Types into the add-stream popup and taps Add, before the poller runs. */
    static void submitStreamId(MainActivity activity, String input) {
        View popup = openAddStream(activity);
        ((EditText) popup.findViewById(R.id.streamid_input)).setText(input);
        popup.findViewById(R.id.addstream).performClick();
    }

    /** Types into the add-stream popup, taps Add and lets the poller run. */
    static void addStream(MainActivity activity, String input) {
        submitStreamId(activity, input);
        idle(300);
    }

    /** A saved stream that isn't playing: added, then the client stopped. */
    static MainActivity startWithSavedDemo() {
        MainActivity activity = startMain();
        addStream(activity, "" + DEMO);
        // Stopping the client right after adding leaves the stream saved but not playing, and the
        // idle lets the poller notice the stop.
        MainActivity.ClientStop();
        idle(300);
        return activity;
    }
}
