/*
 * Joins a WPA or WPA2 personal Wi-Fi network through the platform WifiManager: it builds a
 * configuration, adds it, enables it over every other saved network, then asks the device to
 * reconnect. A second method only drops the current association and logs the result.
 */
package com.lannerio.plugin;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

public class NetworkConnect {
    private static final String TAG = "NetworkConnect";
    int currentNetId = -1;

    public boolean connectToNetwork(Context ctx, String ssid, String key) {
        Log.d(TAG, "connectToNetwork...");
        WifiConfiguration wc = new WifiConfiguration();
        // Both values are wrapped in double quotes so the framework reads them as plain text
        // rather than hex; for example, ssid MyNet becomes "MyNet" with its quotes.
        wc.SSID = String.format("\"%s\"", ssid);
        wc.preSharedKey = String.format("\"%s\"", key);
        wc.status = WifiConfiguration.Status.ENABLED;
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // Allowing both TKIP and CCMP lets one configuration match WPA (TKIP) and WPA2 (CCMP)
        // access points.
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // disconnect from the current network first
        if (wm.disconnect()) {
            Log.d(TAG, "disconnect succeeded...");
        } else {
            Log.d(TAG, "disconnect failed...");
        }

        // A result of -1 means the configuration was rejected; any other value is its new network
        // id.
        int netid = wm.addNetwork(wc);
        Log.d(TAG, "connectToNetwork...netid: " + netid);

        if (wm.disconnect()) {
            Log.d(TAG, "disconnect2 succeeded...");
        } else {
            Log.d(TAG, "disconnect2 failed...");
        }

        // Enable new network
        Log.d(TAG, "connectToNetwork...enabling...");
        // Passing true disables every other configured network, so the device joins only this one.
        // When addNetwork failed (-1), nothing is enabled and reconnect goes back to the old network.
        if (netid != -1) {
            wm.enableNetwork(netid, true);
        }

        Log.d(TAG, "connectToNetwork... reconnecting...");
        if (wm.reconnect()) {
            Log.d(TAG, "reconnect succeeded...");
        } else {
            Log.d(TAG, "reconnect failed...");
        }
        // The result only reports whether the network was added; the disconnect, enable and
        // reconnect outcomes are logged but never returned.
        return netid != -1;
    }

    public void disconnect(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wm.disconnect()) {
            Log.d(TAG, "disconnect, disconnect succeeded...");
        } else {
            Log.d(TAG, "disconnect, disconnect failed...");
        }
    }
}
