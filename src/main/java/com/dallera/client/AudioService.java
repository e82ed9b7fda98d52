/*
 * Runs playback of one channel as a foreground service. It is driven by intent actions reaching
 * onStartCommand (play with an "ID" extra, play/pause toggle, pause, close, update) and by bound
 * callers through LocalBinder. Playback goes through static native methods, and the playing and
 * paused flags record the outcome and pick the notification's button icon. Starting, pausing and
 * updating rebuild a custom RemoteViews notification and post it via startForeground; its buttons
 * send the play/pause and close actions back to this service. Channel details come from
 * MainActivity.channels, looked up by the current channelId.
 */
package com.dallera.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public class AudioService extends Service {
    public static String ACTION_CLOSE = "com.dallera.client.action.close";
    public static String ACTION_PAUSE = "com.dallera.client.action.pause";
    public static String ACTION_PLAY_PAUSE = "com.dallera.client.action.playpause";
    public static String ACTION_UPDATE = "com.dallera.client.action.update";
    /**
     * Returned from onBind; LocalBinder.getService hands out this instance, so bound callers read
     * state directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Channel last requested through ACTION_PLAY; it is kept when the intent has no "ID" extra and
     * is used to find the notification's channel.
     */
    private int channelId = 0;
    /**
     * Guards the one-time setup of pending intents and builder properties in updateNotification.
     */
    private boolean firstNotification = true;
    private NotificationCompat.Builder notificationBuilder;
    private PendingIntent piClose, piPlayPause;
    private boolean playing = false;
    /**
     * Set only when pausePlayback stops active playback and cleared by start and stop, so a paused
     * stream differs from one never started.
     */
    private boolean paused = false;
    public static String ACTION_PLAY = "com.dallera.client.action.play";

    class LocalBinder extends Binder {
        AudioService getService() {
            return AudioService.this;
        }
    }

    // Native interface
    public static native boolean ClientStartPlayback(int channelId);

    public static native void ClientStop();

    public static native int ClientStopPlayback();

    /**
     * Stops native playback but not the client, so startPlayback can resume later; the
     * notification is refreshed even when nothing was playing.
     */
    private void pausePlayback() {
        if (this.playing) {
            ClientStopPlayback();
            this.playing = false;
            this.paused = true;
        }
        updateNotification();
    }

    private void startPlayback() {
        // With no channels loaded there is nothing to play, so neither state nor the notification
        // changes.
        if (MainActivity.channels.size() < 1) {
            return;
        }
        // playing mirrors the native result, so a failed start leaves the play button showing;
        // paused is cleared either way.
        if (ClientStartPlayback(this.channelId)) {
            this.playing = true;
        } else {
            this.playing = false;
        }
        this.paused = false;
        updateNotification();
    }

    /**
     * Unlike pause, this also calls ClientStop and removes the foreground notification instead of
     * refreshing it.
     */
    private void stopPlayback() {
        if (this.playing) {
            ClientStopPlayback();
            ClientStop();
            this.playing = false;
        }
        this.paused = false;
        stopForeground(true);
    }

    private void togglePlayPause() {
        if (this.playing) {
            pausePlayback();
        } else if (MainActivity.channels.size() > 0) {
            startPlayback();
        }
    }

    public int getChannelId() {
        return this.channelId;
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean isPlaying() {
        return this.playing;
    }

    /**
     * Returning START_STICKY lets the system restart the service after it is killed. Such a
     * restart delivers a null intent, so null intents and intents without an action are ignored.
     */
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent == null || startIntent.getAction() == null) {
            return START_STICKY;
        }
        if (startIntent.getAction().equals(ACTION_PLAY)) {
            // An intent carrying ID 7 switches to channel 7 before starting; without the extra the
            // current channelId is played again.
            this.channelId = startIntent.getIntExtra("ID", this.channelId);
            startPlayback();
        } else if (startIntent.getAction().equals(ACTION_UPDATE)) {
            refreshNotification();
        } else if (startIntent.getAction().equals(ACTION_PLAY_PAUSE)) {
            togglePlayPause();
        } else if (startIntent.getAction().equals(ACTION_PAUSE)) {
            pausePlayback();
        } else if (startIntent.getAction().equals(ACTION_CLOSE)) {
            stopPlayback();
        }
        return START_STICKY;
    }

    public void onDestroy() {
        // Stops the native client whether or not anything is playing, then removes the
        // notification.
        ClientStop();
        stopForeground(true);
    }

    private void refreshNotification() {
        updateNotification();
    }

    public void updateNotification() {
        // A fresh RemoteViews is made on every call, so click intents, icon and text must all be
        // set again below.
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        // From API 26 a notification needs a channel; it is created once, with low importance,
        // when the builder is first made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.notificationBuilder == null) {
                NotificationChannel chan = new NotificationChannel("com.dallera.client", "Audio Service", NotificationManager.IMPORTANCE_LOW);
                chan.setLightColor(Color.BLUE);
                chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(chan);
                this.notificationBuilder = new NotificationCompat.Builder(this, "com.dallera.client");
            }
        } else if (this.notificationBuilder == null) {
            // On older versions the builder takes its channel id from a string resource.
            this.notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id));
        }
        // Pending intents for close, play/pause and the content tap are built only on the first
        // call; the buttons' two are set on each new view.
        if (this.firstNotification) {
            this.firstNotification = false;
            // piClose and piPlayPause are fields so later calls can attach them to new views; both
            // use request code 0 but differ by action, so they remain distinct PendingIntents.
            piClose = PendingIntent.getService(this, 0, new Intent(this, AudioService.class).setAction(ACTION_CLOSE), 0);
            piPlayPause = PendingIntent.getService(this, 0, new Intent(this, AudioService.class).setAction(ACTION_PLAY_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent piContent = PendingIntent.getActivity(this, 0, new Intent(this, PlayerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            this.notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(piContent).setPriority(NotificationCompat.PRIORITY_MAX).setContent(remoteViews);
        } else {
            this.notificationBuilder.setContent(remoteViews);
        }
        remoteViews.setOnClickPendingIntent(R.id.notPlayPause, piPlayPause);
        remoteViews.setOnClickPendingIntent(R.id.notClose, piClose);
        // The icon shows pause while playing and play otherwise, matching what togglePlayPause
        // will do on a tap.
        remoteViews.setImageViewResource(R.id.notPlayPause, this.playing ? R.drawable.ic_pausebtn : R.drawable.ic_playbtn);
        Channel c = MainActivity.channels.findChannelById(this.channelId);
        // When no channel matches channelId, name, info and logo keep their layout defaults.
        if (c != null) {
            // The bitmap is applied only when logoOK marks it usable.
            if (c.logoOK) {
                remoteViews.setImageViewBitmap(R.id.notLogo, c.logoBitmap);
            }
            remoteViews.setTextViewText(R.id.notName, c.name);
            remoteViews.setTextViewText(R.id.notInfo, c.shortInfo);
        }
        // The same id on every call makes startForeground replace the earlier notification instead
        // of adding another.
        startForeground(4105, this.notificationBuilder.build());
    }
}
