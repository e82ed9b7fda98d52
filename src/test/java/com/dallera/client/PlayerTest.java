/*
 * Runs PlayerActivity and AudioService together under Robolectric, which on its own neither binds
 * the service nor delivers startService intents. openPlayer registers the service's binder for
 * bindService, and deliverStartedServices hands recorded intents to onStartCommand. After any
 * click that may start the service, the pending intents must be delivered before the service, the
 * client or the notification is checked. Notification buttons are clicked on views rebuilt from
 * the last foreground notification.
 */
package com.dallera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The player screen and the playback service with its notification. */
public class PlayerTest extends AppTestBase {
    /**
     * The current test's service, set by openPlayer or directly; deliverStartedServices needs it
     * set.
     */
    private AudioService service;

    /** Opens the player as MainActivity does, with the service bound as Android would bind it. */
    private PlayerActivity openPlayer(int id) {
        service = Robolectric.buildService(AudioService.class).create().get();
        // Without this registration, the activity's bindService call has no binder to connect to.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class), service.onBind(null));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, new Intent(app(), PlayerActivity.class).putExtra("ID", id)).setup().get();
        // idle(0) runs only the tasks already due, such as the connection callback, without moving
        // time on to the one-second checker.
        idle(0);
        deliverStartedServices();
        return player;
    }

    /** startService only records its intent here: hand each one to the service. */
    private void deliverStartedServices() {
        // This drains the recorded intents in order until none are left; an intent that is not
        // delivered never reaches the service.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; )
            service.onStartCommand(intent, 0, 0);
    }

    private static int imageResource(View root, int id) {
        // The resource the drawable was created from tells the play icon apart from the pause
        // icon.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playerShowsTheStreamPlaysPausesAndCloses() {
        startWithSavedDemo();
        PlayerActivity player = openPlayer(DEMO);
        assertEquals("123 123 123", text(player, R.id.chStreamID));
        assertEquals("Demo Stream", text(player, R.id.chName));
        assertEquals("The demonstration stream, playing around the clock.", text(player, R.id.chInfo));
        assertTrue(((ImageView) player.findViewById(R.id.chLogo)).getDrawable() instanceof BitmapDrawable);
        assertTrue(service.isPlaying() && MainActivity.ClientIsPlaying());
        View decor = player.getWindow().getDecorView();
        assertEquals(R.drawable.ic_pausebtn, imageResource(decor, R.id.btnPlayPause));

        player.findViewById(R.id.btnPlayPause).performClick();
        deliverStartedServices();
        assertTrue(service.isPaused());
        assertFalse(MainActivity.ClientIsPlaying());
        // A focus change while paused must not close the player.
        player.onWindowFocusChanged(true);
        assertFalse(player.isFinishing());
        assertEquals(R.drawable.ic_playbtn, imageResource(decor, R.id.btnPlayPause));

        player.findViewById(R.id.btnPlayPause).performClick();
        deliverStartedServices();
        assertTrue(service.isPlaying() && MainActivity.ClientIsPlaying());

        // The close control is found by position as the first child of the layout's root view, so
        // reordering that layout breaks this step.
        ViewGroup screen = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(0).performClick();
        deliverStartedServices();
        assertFalse(service.isPlaying());
        assertEquals(10, MainActivity.ClientGetStatus());
        assertTrue(player.isFinishing());
    }

    @Test
    public void playerShowsThePlaceholderAndClosesWhenTheClientStops() {
        addStream(startMain(), "111222333");
        // For this stream the player shows the placeholder image. idle(1000) lets the one-second
        // checker run once while the client still plays, so the player stays open.
        PlayerActivity player = openPlayer(111222333);
        assertEquals(R.drawable.ic_emptyplaceholder640, imageResource(player.getWindow().getDecorView(), R.id.chLogo));
        idle(1000);
        assertFalse(player.isFinishing());

        MainActivity.ClientStop();
        // After ClientStop, the next check finishes the player and sends ACTION_CLOSE through
        // startService, which is why the close is read from the recorded intents below.
        idle(1000);
        assertTrue(player.isFinishing());
        assertEquals(AudioService.ACTION_CLOSE, shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void serviceActionsDriveTheClientAndTheNotificationButtons() {
        startWithSavedDemo();
        service = Robolectric.buildService(AudioService.class).create().get();
        // PAUSE before anything is playing leaves the service not paused.
        service.onStartCommand(new Intent(AudioService.ACTION_PAUSE), 0, 0);
        assertFalse(service.isPaused());

        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra("ID", DEMO), 0, 0);
        assertTrue(service.isPlaying() && MainActivity.ClientIsPlaying());
        // The channel with ID com.dallera.client must exist and must not be set to
        // IMPORTANCE_NONE.
        NotificationChannel channel = app().getSystemService(NotificationManager.class).getNotificationChannel("com.dallera.client");
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, channel.getImportance());
        // apply inflates the notification's RemoteViews into a real view, so its texts and images
        // can be checked and its buttons clicked. The clicks arrive as started-service intents.
        View shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app(), null);
        assertEquals("Demo Stream", text(shown, R.id.notName));
        assertEquals("Demonstration stream", text(shown, R.id.notInfo));
        assertTrue(((ImageView) shown.findViewById(R.id.notLogo)).getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.ic_pausebtn, imageResource(shown, R.id.notPlayPause));

        shown.findViewById(R.id.notPlayPause).performClick();
        deliverStartedServices();
        assertTrue(service.isPaused());
        assertFalse(MainActivity.ClientIsPlaying());
        // The earlier view is a snapshot of the previous notification, so it is inflated again to
        // see the updated icon.
        shown = shadowOf(service).getLastForegroundNotification().contentView.apply(app(), null);
        assertEquals(R.drawable.ic_playbtn, imageResource(shown, R.id.notPlayPause));

        shown.findViewById(R.id.notPlayPause).performClick();
        deliverStartedServices();
        assertTrue(service.isPlaying());

        shadowOf(service).getLastForegroundNotification().contentView.apply(app(), null).findViewById(R.id.notClose).performClick();
        deliverStartedServices();
        assertFalse(service.isPlaying());
        // Close must take the service out of the foreground and leave the client at status 10, as
        // the player's close does.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(10, MainActivity.ClientGetStatus());
    }
}
