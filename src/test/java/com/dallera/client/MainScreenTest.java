/*
 * Drives MainActivity as a user would, through the AppTestBase helpers. It checks the status line,
 * the list, the popups and dialogs, and what the client's static methods report afterwards. The
 * typed stream ID decides the client's answer: the error table pairs IDs with messages, 100200300
 * asks for a password, 111222333 sends a message, and 150000015 is retried without a dialog. Each
 * test starts with an empty saved list unless startWithSavedDemo or addStream fills it.
 */
package com.dallera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import java.text.DateFormat;
import java.util.Date;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

/** The main screen, its popups and dialogs, and what it tells the client. */
public class MainScreenTest extends AppTestBase {
    /**
     * The status expected whenever the saved list is empty.
     */
    private static final String EMPTY_STATUS = "Use the round button at the bottom to add a stream to your list";

    private static String status(MainActivity activity) {
        return text(activity, R.id.Status);
    }

    private static View showInfo(MainActivity activity) {
        ListView list = list(activity);
        // Calls the long-click listener directly on the first row, the same call a long press
        // makes, then returns the info popup that it opens.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        return latestPopup().getContentView();
    }

    private static void enterPassword(String password) {
        View prompt = latestPopup().getContentView();
        ((EditText) prompt.findViewById(R.id.password_input)).setText(password);
        prompt.findViewById(R.id.ok).performClick();
        // The idle lets the poller act on the password before the caller checks the result.
        idle(300);
    }

    @Test
    public void startShowsVersionStatusAndTheSavedStreams() {
        // The controller is built directly rather than through startMain so that this activity can
        // be destroyed and a second one started on the same saved data.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        assertEquals(MainActivity.ClientGetVersionString(), text(first.get(), R.id.version));
        assertEquals(EMPTY_STATUS, status(first.get()));
        addStream(first.get(), "" + DEMO);
        MainActivity.ClientStop();
        first.destroy();

        // Clearing channels makes the second activity load the list again, so its row has to come
        // from what the first activity saved.
        MainActivity.channels = null;
        MainActivity second = startMain();
        assertEquals("Tap a stream below to start listening", status(second));
        assertEquals(1, list(second).getAdapter().getCount());
        assertEquals("Demo Stream", MainActivity.channels.get(0).name);
    }

    @Test
    public void addingAStreamByIdConnectsAndSavesIt() {
        MainActivity activity = startMain();
        // The dashes and the trailing space are accepted, and the digits are read as DEMO.
        addStream(activity, "123-123-123 ");
        assertEquals("Playing stream Demo Stream", status(activity));
        assertEquals(DEMO, MainActivity.channels.get(0).ID);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(DEMO, player.getIntExtra("ID", 0));
    }

    @Test
    public void addStreamIgnoresBadIdsAndPrefillsOnlyAfterAFailedTry() {
        MainActivity activity = startMain();
        // Each input is rejected before any connection: the busy indicator stays hidden, no dialog
        // appears, and the next popup opens empty. 0 and the two ten-digit values are outside the
        // accepted range, and 9999999999 would also overflow an int.
        for (String input : new String[] {"abc", "0", "1000000000", "9999999999"}) {
            addStream(activity, input);
            assertEquals(input, View.INVISIBLE, activity.findViewById(R.id.Busy).getVisibility());
            assertNull(input, latestDialog());
            assertEquals(input, "", text(openAddStream(activity), R.id.streamid_input));
        }
        // 555 is a valid ID whose connection fails, so the next popup is prefilled with it; the
        // successful DEMO afterwards clears the prefill again.
        addStream(activity, "555");
        assertEquals("555", text(openAddStream(activity), R.id.streamid_input));
        addStream(activity, "" + DEMO);
        assertEquals("", text(openAddStream(activity), R.id.streamid_input));
    }

    @Test
    public void tappingARowPlaysItAndAGreyRowDoesNothing() {
        MainActivity activity = startWithSavedDemo();
        // An empty logoFilePath turns the row grey, as ViewsTest shows. The ID is the one that
        // answers "not responding", so a connection attempt would show up if the tap were not
        // ignored.
        Channel grey = new Channel();
        grey.ID = 120000012;
        grey.logoFilePath = "";
        MainActivity.channels.add(grey);
        ListView list = list(activity);
        View busy = activity.findViewById(R.id.Busy);
        // This drops the player start left over from the earlier add, so the null check below
        // reflects only this tap.
        shadowOf(activity).clearNextStartedActivities();

        list.performItemClick(null, 1, 0);
        assertEquals(View.INVISIBLE, busy.getVisibility());
        idle(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(MainActivity.ClientIsPlaying());

        list.performItemClick(null, 0, 0);
        // The busy indicator appears at once on the tap and is hidden again once the poll sees the
        // stream playing.
        assertEquals(View.VISIBLE, busy.getVisibility());
        idle(300);
        assertEquals(View.INVISIBLE, busy.getVisibility());
        assertEquals("Playing stream Demo Stream", status(activity));
        assertEquals(DEMO, shadowOf(activity).getNextStartedActivity().getIntExtra("ID", 0));
    }

    @Test
    public void longPressShowsTheStreamsDetailsUntilClosed() {
        MainActivity activity = startWithSavedDemo();
        View info = showInfo(activity);
        assertEquals("123 123 123", text(info, R.id.infoStreamID));
        assertNotNull(((ImageView) info.findViewById(R.id.infoLogo)).getDrawable());
        assertEquals("Demo Stream", text(info, R.id.infoName));
        assertEquals("Demonstration stream", text(info, R.id.infoInfo));
        // Dates use the default locale's date format. The last-used text only starts with today's
        // date, because it carries more after it.
        String today = DateFormat.getDateInstance().format(new Date());
        assertEquals(today, text(info, R.id.infoCreationDate));
        assertTrue(text(info, R.id.infoLastUsedDate).startsWith(today));
        // The durations are zero because startWithSavedDemo stopped the client straight after
        // connecting, and the single connection is that one add.
        assertEquals("00:00", text(info, R.id.infoLastDuration));
        assertEquals("1", text(info, R.id.infoNumConnections));
        assertEquals("00:00", text(info, R.id.infoTotalDuration));

        PopupWindow popup = latestPopup();
        info.findViewById(R.id.infoClose).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void deleteAsksFirstAndOnlyYesRemovesTheStream() {
        MainActivity activity = startWithSavedDemo();
        showInfo(activity).findViewById(R.id.infoDelete).performClick();
        assertTrue(dialogMessage().contains("delete the stream \"Demo Stream\""));
        // Pressing No must leave the stream in the list, even after a poll.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(300);
        assertEquals(1, list(activity).getAdapter().getCount());

        showInfo(activity).findViewById(R.id.infoDelete).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void eachConnectionErrorShowsItsDialog() {
        MainActivity activity = startWithSavedDemo();
        // Each pair is a typed ID and a fragment of its dialog message. The saved demo keeps the
        // list non-empty, so a failure shows its own error instead of the demo offer tested below.
        String[][] cases = {
            {"100000010", "Unable to connect to the Internet."},
            {"110000011", "Unable to communicate with the network."},
            {"120000012", "stream with ID 120000012 is currently not responding."},
            {"555", "A stream with ID 555 does not exist.\n\nPlease check the ID"},
            {"300000030", "is currently switching off"},
            {"310000031", "has reached the maximum number of clients."},
            {"320000032", "has reached the maximum number of local clients."},
            {"330000033", "does not allow this type of client to connect."}};
        for (String[] c : cases) {
            addStream(activity, c[0]);
            assertTrue(c[0], dialogMessage().contains(c[1]));
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.Busy).getVisibility());
        }
    }

    @Test
    public void anEmptyListIsOfferedTheDemoAndABusyEncoderIsRetriedSilently() {
        MainActivity activity = startMain();
        addStream(activity, "555");
        // With an empty list, a failed ID brings up the offer to add the demo stream, and Yes adds
        // it and starts playing it.
        assertTrue(dialogMessage().contains("add our demonstration stream 123 123 123"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals("Playing stream Demo Stream", status(activity));
        assertEquals(DEMO, MainActivity.channels.get(0).ID);

        // The offer dialog is kept so the test can prove that 150000015 opens no new dialog. The
        // extra idle gives the retry time to succeed, after which the stream plays and is saved.
        Object demoOffer = latestDialog();
        addStream(activity, "150000015");
        idle(300);
        assertSame(demoOffer, latestDialog());
        assertTrue(MainActivity.ClientIsPlaying());
        assertNotNull(MainActivity.channels.findChannelById(150000015));
    }

    @Test
    public void passwordPopupSendsThePasswordAndCancelStopsTheClient() {
        MainActivity activity = startMain();
        addStream(activity, "100200300");
        assertEquals("The stream is password protected...", status(activity));
        // Dismissing the prompt stops the client at once, so the status reads 10 before any poll.
        // The poll then brings back the empty-list text.
        latestPopup().getContentView().findViewById(R.id.dismiss).performClick();
        assertEquals(10, MainActivity.ClientGetStatus());
        idle(300);
        assertEquals(EMPTY_STATUS, status(activity));

        addStream(activity, "100200300");
        PopupWindow first = latestPopup();
        // A wrong password opens a fresh prompt that is showing; the right one plays the stream
        // named Locked Stream.
        enterPassword("wrong");
        assertNotSame(first, latestPopup());
        assertTrue(latestPopup().isShowing());
        enterPassword("secret");
        assertEquals("Playing stream Locked Stream", status(activity));
    }

    @Test
    public void aMessageFromTheClientShowsInADialog() {
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        // The ID is submitted and the activity destroyed before the poller runs, so a client
        // message arriving afterwards must not open a dialog on the dead screen.
        submitStreamId(closed.get(), "111222333");
        closed.destroy();
        idle(300);
        assertNull(latestDialog());

        addStream(startMain(), "111222333");
        assertEquals("Tonight's show starts at nine.", dialogMessage());
        // The message dialog is closed with a neutral button labelled Close.
        assertEquals("Close", latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void debugTextShowsWhilePlayingAndIsClearedOtherwise() {
        MainActivity activity = startMain();
        addStream(activity, "" + DEMO);
        // While playing, the message area shows the hardware sample rate and the frame count, both
        // 0 here, followed by the client's debug info.
        assertEquals("HW Samplerate: 0\nFrames: 0\n" + MainActivity.ClientGetDebugInfo(), text(activity, R.id.message));
        MainActivity.ClientStop();
        idle(300);
        // Once the client stops, the next poll empties the message area.
        assertEquals("", text(activity, R.id.message));
    }

    @Test
    public void wifiDetailsReachTheClientWithoutQuotesOncePerChange() {
        WifiManager wifi = app().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setFrequency(2412);
        shadowOf(wifi).setConnectionInfo(info);
        startMain();
        // The client must receive the SSID, the BSSID and the frequency in MHz, with no quotes
        // around the SSID.
        assertTrue(MainActivity.ClientGetDebugInfo().contains("Wifi: Home aa:bb:cc:dd:ee:ff 2412 MHz"));

        // A new SSID is passed on to the client at the next poll.
        shadowOf(info).setSSID("Office");
        shadowOf(wifi).setConnectionInfo(info);
        idle(300);
        assertTrue(MainActivity.ClientGetDebugInfo().contains("Wifi: Office "));

        // A new helper reports a change on its first check and none on the second while the SSID
        // is unchanged, so each change reaches the client once.
        WifiHelper helper = new WifiHelper(app());
        assertTrue(helper.isConnected());
        assertTrue(helper.hasSsidChanged());
        assertFalse(helper.hasSsidChanged());
    }
}
