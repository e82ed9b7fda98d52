package com.dallera.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Player screen for one channel. It sends commands to AudioService as startService intents and
 * reads the service's state through a binding made in onResume.
 */
public class PlayerActivity extends Activity {
    public static native int ClientPeekStatus(); //Used to peek status (and errors)

    /**
     * Channel ID 0 means "no channel" here: showChannel(0) falls back to this field, and onCreate
     * returns early while it stays 0.
     */
    private int channelId =0;
    /**
     * Set only after showChannel found the channel in MainActivity.channels. Both runnables do
     * nothing while it is 0.
     */
    private int shownChannelId=0;
    private Handler handler = null;
    /**
     * Static, so it is shared by every instance. It is true from onResume until onDestroy.
     */
    public static boolean running;

    private AudioService audioService;
    private Intent serviceIntent;
    boolean serviceBound = false;

    /**
     * Polls the native status once a second on handler. If it returns early because no channel is
     * shown, it does not re-post, and polling stays off until the next onResume.
     */
    private Runnable statusChecker = new Runnable() {
        @Override
        public void run() {
            if(shownChannelId ==0) return; //No active channel? nothing to do here.

            //Check the native client status: 0 or 10 stop playback and close the player, 32 just closes the player:
            int status = ClientPeekStatus();
            // Any status other than 0, 10 or 32 leaves the player open and keeps polling.
            if(status!=0 && status!=10) {
                if(status==32) {
                    finish();
                }
            }
            else {
                stopPlayback();
                finish();
            }
            // This re-posts even after finish(). The loop ends only when onDestroy sets handler to
            // null or no channel is shown.
            if (handler != null) handler.postDelayed(this, 1000); //Calls our runnable (itself) each second
        }
    };

    /**
     * One-shot retry that showChannel posts 500 ms after drawing the placeholder. It only sets the
     * image view and leaves ch.logoOK and ch.logoBitmap unchanged.
     */
    private Runnable logoLoader = new Runnable() {
        @Override
        public void run() {
            if(shownChannelId ==0) return; //No active channel? nothing to do here.
            // The channel is looked up again by shownChannelId, so a channel missing from the list
            // by now yields null and nothing is loaded.
            Channel ch = MainActivity.channels.findChannelById(shownChannelId);
            if(ch == null) return;

            //Load logotype if it's not loaded, but there's a local file path we saved earlier:
            if(ch.logoOK==false && !ch.logoFilePath.isEmpty()) {
                Bitmap logoBitmap = BitmapFactory.decodeFile(ch.logoFilePath);
                if(logoBitmap !=null) {
                    ImageView logoImg = findViewById(R.id.chLogo);
                    logoImg.setImageBitmap(logoBitmap);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        //Read the channel ID from the launching intent:
        Intent receivedIntent = getIntent();
        if(receivedIntent!=null) {
            // The "ID" extra is the same key startPlayback sends to AudioService. A missing extra
            // gives 0.
            channelId = receivedIntent.getIntExtra("ID", 0);
        }

        if(channelId==0) {
            //Try to restore last channel:
            if(serviceBound==true) channelId=audioService.getChannelId();
            // With no channel the layout stays empty, and nothing is shown or played.
            if(channelId==0) return;
        }

        showChannel(channelId);
        // Playback starts unless the bound service is already playing or paused, so returning to
        // the player does not restart the stream.
        if(!serviceBound || (!audioService.isPlaying() && !audioService.isPaused())) startPlayback(); //This will show channel too
    }

    //Stop audio player and close service:
    private void stopPlayback() {
        ImageView playPauseBtn = findViewById(R.id.btnPlayPause);
        // The icon is reset before the close command is sent. ACTION_CLOSE is delivered through
        // onStartCommand even while the service is bound.
        playPauseBtn.setImageResource(R.drawable.ic_playbtn);
        Intent intent = new Intent(this, AudioService.class);
        intent.setAction(AudioService.ACTION_CLOSE);
        startService(intent);
    }

    //Pauses playback by telling AudioService to pause.
    private void pausePlayback() {
        ImageView playPauseBtn = findViewById(R.id.btnPlayPause);
        playPauseBtn.setImageResource(R.drawable.ic_playbtn);
        Intent intent = new Intent(this, AudioService.class);
        intent.setAction(AudioService.ACTION_PAUSE); //Tell AudioService it should pause playback.
        startService(intent);
        // Refreshes the channel UI for channelId after the pause command.
        showChannel(channelId);
    }
    //Tells AudioService to start playback of the current channel
    private void startPlayback() {
        ImageView playPauseBtn = findViewById(R.id.btnPlayPause);
        playPauseBtn.setImageResource(R.drawable.ic_pausebtn);
        Intent intent = new Intent(this, AudioService.class);
        intent.setAction(AudioService.ACTION_PLAY); //Tell AudioService to start playback with channel id.
        intent.putExtra("ID", channelId); //Set channel id for the playback.
        startService(intent);
        showChannel(channelId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(serviceBound==true) { //Stop the service if nothing is playing, then unbind
            if(audioService.isPlaying()==false) {
                stopService(serviceIntent);
            }
            unbindService(serviceConnection);
            serviceBound=false;
        }
        // With handler null, statusChecker stops re-posting itself after its next run.
        handler=null;
        running=false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(serviceBound==true) {
            // If the service reports ID 0, showChannel falls back to channelId.
            showChannel(audioService.getChannelId());
            if(audioService.isPlaying()==true) {
                ImageView playPauseBtn = findViewById(R.id.btnPlayPause);
                playPauseBtn.setImageResource(R.drawable.ic_pausebtn);
            }
            else if(audioService.isPaused()==false) { //Nothing is playing or paused anymore
                finish(); //Close Player activity too.
            }
            else {
                ImageView playPauseBtn = findViewById(R.id.btnPlayPause);
                playPauseBtn.setImageResource(R.drawable.ic_playbtn);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        // The service is started before binding so it keeps running after unbind until stopService
        // or ACTION_CLOSE. audioService becomes usable only after onServiceConnected arrives
        // asynchronously.
        if (!serviceBound) {
            serviceIntent = new Intent(this, AudioService.class);
            startService(serviceIntent);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE); //BIND_AUTO_CREATE automatically creates the service as long as the binding exist
        }
        else { //Service is already bound, just update the player state
            showChannel(audioService.getChannelId());
            if(audioService.isPlaying()==true) { //Is playing, set Playing icon;
                ImageView playPauseBtn = findViewById(R.id.btnPlayPause);
                playPauseBtn.setImageResource(R.drawable.ic_pausebtn);
            }
            else {
                ImageView playPauseBtn = findViewById(R.id.btnPlayPause);
                playPauseBtn.setImageResource(R.drawable.ic_playbtn);
            }
            //Update service playback status
            Intent intent = new Intent(this, AudioService.class);
            intent.setAction(AudioService.ACTION_UPDATE);
            startService(intent);
        }
        //Start active error checking
        handler = new Handler();
        handler.postDelayed(statusChecker, 1000); //Calls our runnable after a second.
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast requires AudioService to run in this process and return its LocalBinder.
            AudioService.LocalBinder localBinder = (AudioService.LocalBinder) binder;
            audioService = localBinder.getService();
            serviceBound = true;

            if(audioService.isPlaying()) showChannel(audioService.getChannelId()); //Show channel currently playing.
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept.
            serviceBound=false;
        }
    };

    //Shows either provided ID, or the current channelId if incoming ID is 0:
    public void showChannel(int id) {
        // An ID of 0 shows channelId instead.
        if(id==0)id=channelId;

        //Fill UI with data from the channel:
        Channel ch = MainActivity.channels.findChannelById(id);
        if(ch == null) return;

        // Updated only when the channel exists, so an unknown ID leaves the previous channel on
        // screen.
        shownChannelId=id;
        TextView streamIdView = findViewById(R.id.chStreamID);
        ImageView logoView = findViewById(R.id.chLogo);
        FixedLineTextView nameView = findViewById(R.id.chName);
        TextView infoView = findViewById(R.id.chInfo);

        streamIdView.setText(ch.streamIDStr);
        nameView.setText(ch.name);
        infoView.setText(ch.longInfo);

        //Load logotype if it's not loaded, but there's a local file path we saved earlier:
        if(ch.logoOK==false && !ch.logoFilePath.isEmpty()) {
            Bitmap logoBitmap = BitmapFactory.decodeFile(ch.logoFilePath);
            if(logoBitmap !=null) {
                // The decoded bitmap is stored on the shared Channel, so later views reuse it
                // without decoding again.
                ch.logoBitmap=logoBitmap;
                ch.logoOK=true;
            }
        }

        if(ch.logoOK==true) {
            logoView.setImageBitmap(ch.logoBitmap);
        }
        else {//Show dummy logotype.
            //After dummy logotype is drawn start a timed logotype reloader:
            logoView.setImageResource(getResources().getIdentifier("ic_emptyplaceholder640", "drawable", getPackageName()));
            // This local Handler is separate from the status-poll handler, so clearing the field
            // in onDestroy does not cancel the logo retry.
            Handler handler = new Handler();
            handler.postDelayed(logoLoader, 500); //Calls the logo loader after that time.
            Log.i("PlayerActivity", "Update: Starting handler...");
        }
    }

    //Closes player (and stops the playback) if exit button is pressed:
    public void onCloseBtn(View view) {
        stopPlayback();
        finish();
    }

    //Resumes(if paused) or pauses(if active) playback
    public void onPlayPauseBtn(View view) {
        // A paused stream resumes through ACTION_PLAY with channelId; any other state, or a
        // service not bound yet, pauses.
        if(audioService!=null && audioService.isPaused()) {
            startPlayback();
        }
        else {
            pausePlayback();
        }
    }
}
