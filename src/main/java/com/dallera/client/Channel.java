/*
 * Holds one channel's identity, display text, logo state and usage counters as package-private
 * fields, read by AudioService's notification.
 */
package com.dallera.client;

import android.graphics.Bitmap;

public class Channel {
    long CreationDate;
    int ID;
    long LastConnectTime;
    long LastUsedDate;
    int NumConnections;
    long TotalConnectTime;
    boolean active;
    Bitmap logoBitmap;
    String logoFilePath;
    boolean logoOK = false;
    String longInfo;
    String name;
    String shortInfo;
    String streamIDStr;
}
