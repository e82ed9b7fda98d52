package com.dallera.client;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

/**
 * Wraps WifiManager. isConnected must run first, because the getters read the WifiInfo it stores.
 */
class WifiHelper {
    private Context context = null;
    private WifiManager wifiManager = null;
    private WifiManager.WifiLock wifiLock = null;
    private WifiInfo wifiInfo = null; //Active connection info
    private String lastSsid = ""; //Last connection SSID

    WifiHelper(Context appContext) { context = appContext;    }

    //Retrieves Wifi Manager:
    private boolean initWifiManager() {
        // Taken from the application context, so the manager is not tied to an activity.
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (this.wifiManager == null) {
            Log.e("OpenManager", "Unable to get the WifiManager!");
            return false;
        } else { //Wifi Manager retrieved, reset lastSSID
            // Clearing lastSsid makes the next hasSsidChanged report a change.
            this.lastSsid = "";
            return true;
        }
    }

    //Releases the wifi lock if it is held:
    void releaseWifiLock() {
        if(this.wifiLock!=null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }
    }

    //Updates wifiInfo with info from connectionInfo
    boolean isConnected() {
        if(wifiManager==null) if(!initWifiManager()) return false; //Retrieve wifiManager first
        // wifiInfo is refreshed on every call and stays assigned even when a check below returns
        // false.
        this.wifiInfo = this.wifiManager.getConnectionInfo();
        if(this.wifiInfo == null) return false; //No networks? nothing to do here.
        // Both BSSID and SSID must be non-null for the connection to count.
        if(this.wifiInfo.getBSSID() == null) return false; //No networks? nothing to do here.
        if(this.wifiInfo.getSSID() == null) return false; //No networks? nothing to do here.
        return true;
    }

    /**
     * Compares against the SSID from the last isConnected call. It returns true once per change
     * and stores the new value, so a repeat call with the same SSID returns false.
     */
    boolean hasSsidChanged() {
        if (this.wifiManager == null) return false;
        if (this.wifiInfo == null) return false;
        if (this.lastSsid.equals(this.wifiInfo.getSSID())) return false;
        this.lastSsid = this.wifiInfo.getSSID();
        return true;
    }

    //Returns BSSID from wifiInfo:
    @SuppressWarnings("WeakerAccess") String getBssid() {
        if (this.wifiInfo == null) return null;
        return this.wifiInfo.getBSSID();
    }

    //Returns frequency from wifiInfo:
    int getFrequency() {
        if (this.wifiInfo == null) return 0;
        // WifiInfo.getFrequency exists from API 21. Older versions and missing info both give 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return 0;
        return this.wifiInfo.getFrequency();
    }

    //Returns SSID from wifiInfo, with removed "'s:
    @SuppressWarnings("WeakerAccess") String getSsid() {
        if (this.wifiInfo == null) return null;
        // Android wraps UTF-8 SSIDs in double quotes. Every quote character is removed, so
        // "\"Home\"" becomes Home.
        return this.wifiInfo.getSSID().replace("\"", "");
    }
}
