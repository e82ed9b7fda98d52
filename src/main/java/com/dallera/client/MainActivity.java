/*
 * Runs the main screen of a stream-listening client whose work happens in a native library reached
 * through the static native methods here. onCreate sets the file path and audio parameters and
 * starts the client, onResume wires the channel list and starts channelPoller, and onDestroy stops
 * that loop and, unless playback continues, the client. Every 250 ms channelPoller pulls native
 * state (channel list, errors, status, messages, debug text) and turns it into views and dialogs.
 * User actions from taps and popups end in connectToStream, ClientSetPassword or RemoveItem, and
 * their effects come back through the next poll. currentStreamId is shared state that links a
 * connect request to later error text, retries and the player.
 */
package com.dallera.client;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class MainActivity extends android.support.v7.app.AppCompatActivity {
	
	// UI
	private Handler handler;
	/**
	 * ID of the most recent connect request; handleConnectionError uses it for its message and
	 * retry, and updateStatus uses it to open the player and name the playing channel.
	 */
	private int currentStreamId = 0;
	/**
	 * Set when the user submits an ID in the add-stream popup and cleared once status reaches
	 * playing (40), so reopening the popup after a failed attempt pre-fills that ID.
	 */
	private boolean prefillStreamId = false;
	/**
	 * Starts at -1 so the first updateStatus call always gets past its unchanged-status check.
	 */
	private int lastStatus = -1;	
	/**
	 * Filled from AudioManager on API 17 and later; stays 0 if the property is missing, and is
	 * shown in the debug text.
	 */
	private int sampleRate = 0;
	private int framesPerBuffer = 0;
	private WifiHelper networkMonitor = null;
	/**
	 * Set in onResume and used as the Intent context inside channelPoller, where a bare this would
	 * be the Runnable.
	 */
	private MainActivity activity = null;
	/**
	 * True while a password popup is open; it blocks a second popup, and the dismiss listener uses
	 * it to tell a cancel from a submitted password.
	 */
	private boolean passwordPromptShown = false;
	
	/**
	 * Static, so the list outlives this activity instance; onCreate only builds it when it is
	 * still null.
	 */
	public static ChannelList channels;
	private ChannelAdapter channelAdapter = null;

	/**
	 * Client control and state queries; the *Changed methods are polled by channelPoller to decide
	 * when to refresh the matching part of the screen.
	 */
	public native static void ClientSetFilePath(String pathname);
	public native static void ClientUpdateWifiInfo(String ssid, String bssid, int RSSI);
	public native static boolean ClientStart(Context context);
	public native static void ClientStop();
	public native static void ClientSetAudioParams(int sampleRate, int framesPerBuffer);	
	public native static void ClientSetPassword(String password);	
	public native static int ClientGetStatus();
	public native static boolean ClientStatusChanged();
	public native static boolean ClientHasMessage();
	public native static String ClientGetMessage();
	public native static int ClientGetLastError();
	public native static int ClientGetLastErrorNumber();
	public native static boolean ClientLastErrorChanged();
	public native static boolean ClientIsPlaying();
	public native static String ClientGetDebugInfo();
	public native static boolean ClientCanShowDebugInfo();
	public native static String ClientGetVersionString();	
	
	/**
	 * GetFirstChannel starts a walk over the native list and GetNextChannel continues it until it
	 * returns null, as channelPoller does.
	 */
	public native static boolean ChannelListChanged();	
	public native static void RemoveItem(int ID);
	public native static Channel GetFirstChannel();
	public native static Channel GetNextChannel();

	/**
	 * Every call in this class passes true for IsStreamID, so the ID is treated as a stream ID.
	 */
	public native static boolean ConnectToEncoder(int ID, boolean IsStreamID);

	private boolean showDebugInfo = false;	
	
	// Load the native client library
	static {
	    // Runs when the class is loaded, before any native method above can be called, since they
	    // all bind to this library.
	    System.loadLibrary("DalleRa");
	}

	/**
	 * Polls the native client on the UI thread; it reposts itself while handler is non-null, so
	 * onDestroy ends the loop by removing the queued run and nulling handler.
	 */
	private Runnable channelPoller = new Runnable() {
	    @Override
	    public void run() {

	    	// Check if channel list has changed and refresh the list if needed
	    	if(ChannelListChanged()) {
	    		// The adapter is emptied and refilled from the native walk, so after a change the
	    		// list shows exactly what the client reports.
	    		channelAdapter.clear();
	    		channelAdapter.notifyDataSetChanged();
	    		Channel channel = GetFirstChannel();
	    		while(channel != null) {
	    			channelAdapter.add(channel);
	    			channelAdapter.notifyDataSetChanged();
	    			channel = GetNextChannel();
	    		};
	    		// Passing false means the status text is only rewritten when the status differs
	    		// from lastStatus.
	    		updateStatus(false);

	    		// Brings PlayerActivity back to the front if it is already running, after the
	    		// channel data it shows has been refreshed.
	    		if(PlayerActivity.running) {
	    			Intent intent = new Intent(activity, PlayerActivity.class);
	    			startActivity(intent);
	    		}

	    		// Whether debug text may be shown is only read again when the channel list
	    		// changes.
	    		if(ClientCanShowDebugInfo())
	    			showDebugInfo = true;
	    		else
	    			showDebugInfo = false;
	    	}     

	    	// Send any updated wifi info to the client
	    	if(networkMonitor!=null) {
	    		// Wifi details go to the client only while connected and only when the SSID has
	    		// changed since the last check.
	    		if(networkMonitor.isConnected()) {
	    			if(networkMonitor.hasSsidChanged())
	    				ClientUpdateWifiInfo(networkMonitor.getSsid(), networkMonitor.getBssid(), networkMonitor.getFrequency());
	    		}	    		
	    	}	    		
	        
	    	// Show debug information
	    	if(showDebugInfo&&ClientIsPlaying())
			{
	    		// With a 48000 Hz output rate and 192 frames, the text starts "HW Samplerate:
	    		// 48000" then "Frames: 192", followed by the client's own debug lines.
	    		String debugInfo = "HW Samplerate: " + sampleRate + "\n" + "Frames: " + framesPerBuffer + "\n" + ClientGetDebugInfo();
	    		showMessage(false, debugInfo);
			}
	    	else
	    		clearMessage();	        

	    	// Handle errors
	    	if(ClientLastErrorChanged()) {
        		// Only positive error codes are handled, so a change back to 0 shows nothing.
        		int error = ClientGetLastError();
        		if(error>0)
        			handleConnectionError(error);	    		
        	}
	    		    	
	    	// Update status
	    	if(ClientStatusChanged()) {

	    		// Update status text
	    		updateStatus(true);
	    	}
	    	
        	// Show any message from the client 
	    	if(ClientHasMessage()) {
	    		 // A pending client message is shown as a plain dialog with a single Close button.
	    		 AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
	             dialogBuilder.setMessage(ClientGetMessage());
	             dialogBuilder.setNeutralButton("Close", null);
	             AlertDialog dialog = dialogBuilder.create();
	             dialog.show();				
	    	}
	    		
	    	// handler is null after onDestroy, which stops the loop here instead of reposting.
	    	if(handler!=null)
	    		handler.postDelayed(this, 250); // repeat in 250 ms
	    }
	};	
	
	/**
	 * Offers to connect to the demonstration stream when a requested stream does not exist; Skip
	 * does nothing.
	 */
	private void showMissingStreamDialog(String message) {
		 DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int button) {
		            switch (button){
		                case DialogInterface.BUTTON_POSITIVE:
		                	// Goes through the usual bounds check in connectToStream, and this
		                	// nine-digit ID passes it.
		                	connectToStream(123123123);
		                    break;
		                case DialogInterface.BUTTON_NEGATIVE:
		                	break;
		            }
		        }
		    }; 
		    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(message)
	        .setPositiveButton("Add Demo", dialogClickListener)
	    	.setNegativeButton("Skip", dialogClickListener).show();
	}	
	
    /**
     * Empties the message view that showMessage fills.
     */
    private void clearMessage() {
    	TextView statusText = (TextView)findViewById(R.id.message);        	
		statusText.setText("");
	}	
	
    /**
     * Taps on missing or inactive channels are ignored; only active channels start a connection.
     */
    private void selectChannel(int position) {
    	Channel ch = channels.get(position);    	
		if(ch == null)
    		return;
		if(!ch.active)
			return;
		
		// Otherwise try to connect to the stream
		showBusy();
		connectToStream(ch.ID);
    }
    
    /**
     * Passes the stream ID to PlayerActivity as the "ID" extra.
     */
    private void openPlayer(int id) {	
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("ID", id);			
		startActivity(intent);
	}     
    
	private void showErrorDialog(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(
   			"Close",
   			new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int id) {
   					dialog.cancel();
   				}
   			});
		
		AlertDialog alert = builder.create();
		alert.show();        	
	}
	
	/**
	 * Asks for confirmation before RemoveItem; the screen list changes only when channelPoller
	 * next sees ChannelListChanged report true.
	 */
	private void confirmDeleteChannel(final View parent, final Channel channel) {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int button) {
	            switch (button){
	                case DialogInterface.BUTTON_POSITIVE:
	                	RemoveItem(channel.ID);
	                    break;
	                case DialogInterface.BUTTON_NEGATIVE:
	                	break;
	            }
	        }
	    }; 
	    
	    // Built from the passed view's context, since the stream-info popup that started it is
	    // dismissed right after this call.
	    AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
	    builder.setMessage("You are about to delete the stream \"" + channel.name + "\" from your device..\n\nAre you sure?")
	        .setPositiveButton("Yes", dialogClickListener)
	    	.setNegativeButton("No", dialogClickListener).show();
	}	    
	
	/**
	 * Accepts 1 to 999999999, at most nine digits, so 0, negatives and 1234567890 are dropped
	 * before any UI change or native call.
	 */
	private void connectToStream(int streamId) {		

		// Make sure streamId is within bounds
		if(streamId<1 || streamId>999999999)
			return;				
		
		showBusy();
		// Stored before ConnectToEncoder so errors and status changes reported later refer to this
		// stream.
		currentStreamId = streamId;
		ConnectToEncoder(streamId, true);
	}
	
	/**
	 * Opens the info popup for the long-pressed row; positions with no channel are ignored.
	 */
	private void showChannelInfoAt(View v, int position) {
		Channel ch = channels.get(position);    	
		if(ch == null)
            return;
		showStreamInfo(v, ch);
	}	
	
	private void showMessage(boolean centered, String message) {
		TextView statusText = (TextView)findViewById(R.id.message);
		// Centered text fills the middle of the view; otherwise it sits at the bottom, which is
		// where the debug text goes.
		statusText.setGravity(centered ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM); 		
		statusText.setText(message);
	}	
	
	/**
	 * Turns a client error code into a dialog; codes not listed here only hide the busy indicator.
	 */
	private void handleConnectionError(int error) {
            		
		hideBusy();

		// Get the stream name if possible
		Channel ch = channels.findChannelById(currentStreamId);
		// Uses the channel's own formatted ID text when the channel is known, otherwise the bare
		// number, e.g. "123123123".
		String streamId;
		if(ch != null)
			streamId = ch.streamIDStr;
		else
			streamId = "" + currentStreamId;
		
		// Get the client-specific error code
		int nativeError = ClientGetLastErrorNumber();
		
		// Get the user friendly error message
		switch(error)
		{
			// Retries the same stream at once and shows no dialog.
			case 15:
				// Retry the connection
				ConnectToEncoder(currentStreamId, true);
				break;
			case 12:
				showErrorDialog("The encoder for the stream with ID " + streamId + " is currently not responding.\n\nIt may have been switched off, please try again later.");
				break;
			case 11:
				showErrorDialog("Error " + nativeError + ": Unable to communicate with the network.\n\nPlease double check that networking is available on your device.");
				break;
			case 10:
				showErrorDialog("Error " + nativeError + ": Unable to connect to the Internet.\n\nPlease double check that your device is connected to the correct network.");
				break;
			case 20:
				// With no saved channels the user is offered the demo stream instead of a plain
				// error.
				if(channels.isEmpty())
					showMissingStreamDialog("A stream with ID " + streamId + " does not exist.\n\nWould you like me to add our demonstration stream 123 123 123 so you can try it out?");
				else
					showErrorDialog("A stream with ID " + streamId + " does not exist.\n\nPlease check the ID of the stream that you are trying to connect to.");
				break;
			case 31:
				showErrorDialog("The encoder for the stream with ID " + streamId + " has reached the maximum number of clients.\n\nIt will start accepting clients again after some currently connected clients have disconnected.\n\nPlease try again later.");
				break;
			case 32:
				showErrorDialog("The encoder for the stream with ID " + streamId + " has reached the maximum number of local clients.\n\nIt will start accepting local clients again after some currently connected local clients have disconnected\n\nPlease try again later.");
				break;				
			case 30:
				showErrorDialog("The encoder for the stream with ID " + streamId + " is currently switching off and has disconnected all clients.");
				break;
			case 33:
				showErrorDialog("The encoder for the stream with ID " + streamId + " does not allow this type of client to connect.");
				break;
		}
	}
	
	/**
	 * Turns the client status into the status line; a forced call always redraws, an unforced one
	 * only when the status moved.
	 */
	private void updateStatus(boolean statusChanged) {
		
		// Get the status from the client
		int status = ClientGetStatus();
		
		// Nothing to do if the status is unchanged and no update was forced
		if(!statusChanged&&status==lastStatus)
			return;

		// Keep track of the last status
		lastStatus = status;
		
		// Deal with the status code
		String message = "";
    	// Status values not listed leave message empty, which blanks the status line.
    	switch(status)
        {
	    	case 0:
	    	case 10:
	    	{
	    		// Idle states prompt either to tap a stream or to add one, depending on whether
	    		// the list is empty.
	    		if(!channels.isEmpty())
    				message = "Tap a stream below to start listening";
	    		else
	    			message = "Use the round button at the bottom to add a stream to your list";
	    		hideBusy();
	    	} break;
	    	
	    	case 25:
    		{
    			message = "Getting stream information...";
    		} break;
    		
	    	case 31:
    		{
    			// Waiting for a password opens the prompt; the passwordPromptShown guard stops
    			// repeated polls from stacking popups.
    			showPasswordPopup();
    			message = "The stream is password protected...";
    		} break;    		
    		
	    	case 20:
	    	{
	    		message = "Connecting to stream...";
	    	} break;

	    	case 30:
	    	{
	    		message = "Connected to the stream";
	    	} break;	    	
	    	
	    	case 40:
	    	{
	    		// Opens the player only once playback has really begun and it is not already
	    		// running.
	    		if(ClientIsPlaying()&&!PlayerActivity.running)
	    			openPlayer(currentStreamId);
	    		
	    		Channel ch = channels.findChannelById(currentStreamId);
	    		if(ch!= null)
	    			message = "Playing stream " + ch.name;
	    		else
	    			message = "Playing the stream";	    	
	    		
	    		hideBusy();

	    		// Playing was reached, so the add-stream popup no longer pre-fills this ID.
	    		prefillStreamId = false;
	    	} break;
        }   
		
		// Display status text
    	TextView statusText = (TextView)findViewById(R.id.Status);
    	// The view may be absent, for example before setContentView, so the lookup is checked.
    	if(statusText!=null)
    		statusText.setText(message);        	
	}    

	public void hideBusy()
	{
		ProgressBar busy = (ProgressBar)findViewById(R.id.Busy);
		if(busy!=null)
			busy.setVisibility(View.INVISIBLE);
	}

	public void showBusy()
	{
		ProgressBar busy = (ProgressBar)findViewById(R.id.Busy);
		if(busy!=null)
			busy.setVisibility(View.VISIBLE);
	}	
	
	/**
	 * Brings the app forward and shows a password popup; OK sends the text to the client, while
	 * any other dismissal stops the client.
	 */
	public void showPasswordPopup() {
		
		// Never make more than one popup
		if(passwordPromptShown)
			return;
		
        // create an explicit intent for this activity so that it is brought to the front on the user's screen
        Intent notificationIntent = new Intent("intent.my.action");
        notificationIntent.setComponent(new ComponentName(this.getPackageName(),   MainActivity.class.getName()));
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        this.getApplicationContext().startActivity(notificationIntent);

		LayoutInflater layoutInflater 
	         = (LayoutInflater)getBaseContext()
			.getSystemService(LAYOUT_INFLATER_SERVICE);
		if(layoutInflater == null)
			return;
		
		final View popupView = layoutInflater.inflate(R.layout.password, (ViewGroup)findViewById(R.id.password));  
		final PopupWindow popup = new PopupWindow(
                popupView, 
                LayoutParams.WRAP_CONTENT,  
                LayoutParams.WRAP_CONTENT);
		
		popup.setFocusable(true);
		popup.update();		
		
		// Get a reference to the input field
		EditText editText = (EditText)popupView.findViewById(R.id.password_input);
		// Focus and the soft keyboard are raised so the user can type at once.
		editText.requestFocus();
		
        // show the keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);       
        if(imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);		
		
		Button button = (Button)popupView.findViewById(R.id.ok);
		button.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				
				popup.setContentView(popupView);
				EditText editText = (EditText)popupView.findViewById(R.id.password_input);
				String textFromInput = editText.getText().toString();
			
				// Set the password in the client 
				ClientSetPassword(textFromInput);
				
				// Reset the flag
				passwordPromptShown = false;
				
				// Hide this window
				popup.dismiss();
			}
		});		
		
		button = (Button)popupView.findViewById(R.id.dismiss);
		button.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				
				// Dismiss the window
				popup.dismiss();           
			}});
		
		// onDismiss
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			// Reached with the flag still true only through the dismiss button or outside touches;
			// ClientStop then ends the protected connection attempt.
			public void onDismiss() {
				if(passwordPromptShown) {
					ClientStop();
					passwordPromptShown = false;
				}
			}
		});

		popup.showAtLocation((View)findViewById(R.id.background), Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, 0);  
		
		// Mark the password as prompted
		passwordPromptShown = true;
	}	
	
	/**
	 * Shows a full-screen sheet of one channel's details, with delete and close actions.
	 */
	public void showStreamInfo(View parent, final Channel channel)
    {        
		LayoutInflater layoutInflater 
	          = (LayoutInflater)getBaseContext()
	          .getSystemService(LAYOUT_INFLATER_SERVICE);
		if(layoutInflater == null)
			return;
		
		final View popupView = layoutInflater.inflate(R.layout.stream_info, (ViewGroup)findViewById(R.id.stream_info));  
		final PopupWindow popup = new PopupWindow(
                popupView, 
                LayoutParams.MATCH_PARENT,  
                LayoutParams.MATCH_PARENT);
		
		popup.setFocusable(true);
		popup.update();		
		
		TextView infoStreamID = (TextView)popupView.findViewById(R.id.infoStreamID);	
		ImageView infoLogo = (ImageView)popupView.findViewById(R.id.infoLogo);	
		TextView infoName = (TextView)popupView.findViewById(R.id.infoName);
		TextView infoInfo = (TextView)popupView.findViewById(R.id.infoInfo);		
		TextView infoCreationDate = (TextView)popupView.findViewById(R.id.infoCreationDate);
		TextView infoLastUsedDate = (TextView)popupView.findViewById(R.id.infoLastUsedDate);
		TextView infoLastDuration = (TextView)popupView.findViewById(R.id.infoLastDuration);
		TextView infoNumConnections = (TextView)popupView.findViewById(R.id.infoNumConnections);
		TextView infoTotalDuration = (TextView)popupView.findViewById(R.id.infoTotalDuration);		
		
		// Populate the fields
		infoStreamID.setText(channel.streamIDStr);		
		infoName.setText(channel.name);
		infoInfo.setText(channel.shortInfo);
		// Without a usable logo the layout's default image stays.
		if(channel.logoOK)
			infoLogo.setImageBitmap(channel.logoBitmap);
		infoNumConnections.setText(String.valueOf(channel.NumConnections));
		// Dates arrive in seconds and are multiplied by 1000L into milliseconds in long
		// arithmetic, e.g. 1 becomes 1000.
		Date date = new Date(channel.CreationDate * 1000L);
        infoCreationDate.setText(DateFormat.getDateInstance().format(date));
		Date lastUsed = new Date(channel.LastUsedDate * 1000L);
		infoLastUsedDate.setText(DateFormat.getDateTimeInstance().format(lastUsed));
		// Durations are in seconds; 3725 is shown as 1:02:05.
		infoLastDuration.setText(DateUtils.formatElapsedTime(channel.LastConnectTime));
		infoTotalDuration.setText(DateUtils.formatElapsedTime(channel.TotalConnectTime));	
		
        Button button = (Button)popupView.findViewById(R.id.infoDelete);
        button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {	
				// The confirmation is raised before the popup closes, using the button's context.
				confirmDeleteChannel(v, channel);
				popup.dismiss();
			}}); 
        
        ImageButton imageButton = (ImageButton)popupView.findViewById(R.id.infoClose);
        imageButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				popup.dismiss();           
			}});		
      
		popup.showAtLocation((View)findViewById(R.id.background), Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, 0);		   
    } 	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set the data path so that the client knows where to save files
        ClientSetFilePath(this.getFilesDir().toString());
		
        // Start the client
        ClientStart(this);
        
        // Create a channel list
        if(channels==null)
        	channels = new ChannelList();      
        
		// Create the list adapter
		if(channelAdapter == null)
			channelAdapter = new ChannelAdapter(this, channels);        
   	
        // Get audio information. Requires API 17
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			AudioManager manager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
			if(manager != null) {
				String sampleRateString = manager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
				if(sampleRateString!=null)
					sampleRate = Integer.parseInt(sampleRateString);
				
				String framesPerBufferString = manager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
				if(framesPerBufferString!=null)
					framesPerBuffer = Integer.parseInt(framesPerBufferString);
				
				// Sent even if one property was missing, in which case that value is 0.
				ClientSetAudioParams(sampleRate, framesPerBuffer);
			}
		}

        // Continue with the UI layout
        setContentView(R.layout.activity_main);
    }
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Removing the queued run and setting handler to null end the channelPoller loop.
		if(handler!=null)
			handler.removeCallbacks(channelPoller);
		handler = null;

		// Stop and clean up the client if the player is not running
		if(!PlayerActivity.running&&!ClientIsPlaying())
			ClientStop();

		// Release the network monitor
		if(networkMonitor!=null) {
			// The wifi lock is released and the monitor dropped so onResume builds a fresh one
			// next time.
			networkMonitor.releaseWifiLock();
			networkMonitor = null;
		}
	} 

	@Override
	protected void onPause() {
		super.onPause();
	}		
	
    @Override
    protected void onResume() {
        super.onResume();
                
		// Set the version
		TextView version = (TextView)findViewById(R.id.version);
        version.setText(ClientGetVersionString());
        
		// Initialize the network monitor
		if(networkMonitor==null) {
			// Created once per monitor lifetime and pushes the current wifi details straight away,
			// before the poller takes over change tracking.
			networkMonitor = new WifiHelper(getApplicationContext());
			if(networkMonitor.isConnected())
				ClientUpdateWifiInfo(networkMonitor.getSsid(), networkMonitor.getBssid(), networkMonitor.getFrequency());
		}
		
        // Create the channel list view and set adapter
		ListView channelList = (ListView) findViewById(R.id.ChannelList);
		channelList.setAdapter(channelAdapter);
		// A tap connects to the channel, while a long press opens its info popup and consumes the
		// event.
		channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
		    	selectChannel(position);
		    }
		});
		channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				showChannelInfoAt(v, position);
		        return true;
			}
			
		}); 

		// Update status
		updateStatus(true);
		
		// Start polling for channels
 		activity = this;
        handler = new Handler();
        // The first poll runs after 100 ms, then every 250 ms after that.
        handler.postDelayed(channelPoller, 100);
    } 
    
	@Override
    protected void onStart() {
        super.onStart();
    } 
 
	 @Override
    protected void onStop() {
        super.onStop();
    }     
    
	/**
	 * Shows the popup for entering a stream ID and connects to it when the user confirms.
	 */
	public void showAddStreamPopup(View parent) {
		LayoutInflater layoutInflater 
         = (LayoutInflater)getBaseContext()
          .getSystemService(LAYOUT_INFLATER_SERVICE);
		if(layoutInflater == null)
			return;
		
		final View popupView = layoutInflater.inflate(R.layout.add_stream, (ViewGroup)findViewById(R.id.add_stream));  
		final PopupWindow popup = new PopupWindow(
                popupView, 
                LayoutParams.WRAP_CONTENT,  
                LayoutParams.WRAP_CONTENT);
		
		popup.setFocusable(true);
		popup.update();		
		
		// Get a reference to the input field
		EditText editText = (EditText)popupView.findViewById(R.id.streamid_input);
		editText.requestFocus();
		// Pre-fills the last requested ID only after a submitted attempt that has not yet reached
		// playing.
		if(prefillStreamId&&currentStreamId>0)
			editText.append("" + currentStreamId);
		
        // show the keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);       
        if(imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);		
		
		Button button = (Button)popupView.findViewById(R.id.addstream);
		button.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				
				popup.setContentView(popupView);
				EditText editText = (EditText)popupView.findViewById(R.id.streamid_input);
				String textFromInput = editText.getText().toString();
				
				// Clean the input from invalid characters
				textFromInput = textFromInput.replaceAll("[^0-9]", "");
				
				if(!textFromInput.isEmpty()) {
					prefillStreamId = true;
					try {
						// Values of ten digits parse but are rejected by connectToStream's bound;
						// longer input overflows int and is caught below.
						connectToStream(Integer.parseInt(textFromInput));
					} catch (NumberFormatException ex) {
						// Too many digits for a stream ID; ignore the input
					}
				}
			
				// The popup closes whether or not a connect was started.
				popup.dismiss();
			}
		});
		button = (Button)popupView.findViewById(R.id.dismiss);
		button.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				popup.dismiss();           
			}});		
      
		popup.showAtLocation((View)findViewById(R.id.background), Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, 0);  
    }    
    
}
