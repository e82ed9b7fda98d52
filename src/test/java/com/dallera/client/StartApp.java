/*
 * Prints the main screen's version, status, message and every saved stream after one start,
 * optionally after adding the ID given in the stream system property. It asserts nothing.
 */
package com.dallera.client;

import android.widget.ListView;
import org.junit.Test;

/**
 * Starts the app under Robolectric, as the README says (mvn -B test -Dtest=StartApp): launches
 * MainActivity with the client stand-in from stubs/ and prints what its screen shows. With
 * -Dstream=ID it first types that ID into the add-stream popup, as a user would.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        MainActivity activity = startMain();
        // Without the property, only the streams already saved are listed.
        if (System.getProperty("stream") != null)
            addStream(activity, System.getProperty("stream"));
        System.out.println("Version: " + text(activity, R.id.version));
        System.out.println("Status:  " + text(activity, R.id.Status));
        System.out.println("Message: " + text(activity, R.id.message));
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are read from the adapter rather than from views, so streams scrolled off
            // screen are printed too.
            Channel channel = (Channel) list.getAdapter().getItem(i);
            System.out.println("Stream:  " + channel.streamIDStr + "  " + channel.name + "  " + channel.shortInfo);
        }
    }
}
