/*
 * Drives a Wi-Fi Direct group on this device. initialize gets a P2P channel and registers a
 * receiver for the system's P2P state and connection broadcasts. Start creates a group and then
 * asks for its name and passphrase, and Stop removes the group. No result returns from these
 * calls; each outcome or status text becomes an app-local broadcast. initialize must run first:
 * without a channel, Start only reports a message and Stop does nothing.
 */
package com.lannerio.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Wi-Fi P2P group owner for SocketPlugin. Every outcome goes out as a local broadcast that
 * SocketPlugin's MainBCReceiver reads.
 */
public class WifiAccessPoint {
    private static final String TAG = "WifiAccessPoint";

    private final Context context;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    /**
     * Non-null exactly when initialize has run, so it serves as the guard against initializing
     * twice.
     */
    private BroadcastReceiver receiver;

    public WifiAccessPoint(Context context) {
        this.context = context;
    }

    /** Gets the P2P channel and listens to the system's P2P broadcasts, once. */
    public void initialize() {
        // A repeated call returns here, so the system broadcasts reach one receiver only and every
        // event is forwarded once.
        if (receiver != null) {
            return;
        }
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // The main looper makes the channel's listeners run on the main thread; with a null
        // channel listener, a lost channel is not reported.
        channel = manager.initialize(context, context.getMainLooper(), null);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    // The default -1 for a missing extra is treated like any state that is not
                    // enabled.
                    int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                    // Sends true only for WIFI_P2P_STATE_ENABLED; every other state sends false.
                    send(new Intent("com.lannerio.plugin.DSS_WIFIAP_STATE_CHANGED").putExtra(
                            "com.lannerio.plugin.DSS_WIFIAP_STATE_CHANGED_IS_ENABLED", state == WifiP2pManager.WIFI_P2P_STATE_ENABLED));
                } else {
                    // The filter admits only two actions, so anything reaching this branch is a
                    // connection change.
                    WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                    // A missing info extra reads as not connected.
                    boolean connected = info != null && info.groupFormed;
                    send(new Intent("com.lannerio.plugin.DSS_WIFIAP_CONNECTION_CHANGED").putExtra(
                            "com.lannerio.plugin.DSS_WIFIAP_CONNECTION_CHANGED_IS_CONNECTED", connected));
                    // The group owner's address follows the connection flag only while a group is
                    // formed, and it is sent as an InetAddress extra.
                    if (connected) {
                        send(new Intent("com.lannerio.plugin.DSS_WIFIAP_SERVERADDRESS").putExtra(
                                "com.lannerio.plugin.DSS_WIFIAP_INETADDRESS", info.groupOwnerAddress));
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Registered on the context itself, not on LocalBroadcastManager, because these broadcasts
        // come from the system.
        context.registerReceiver(receiver, filter);
    }

    /** Creates a group; its network name and passphrase follow as DSS_WIFIAP_GROUP_INFO. */
    public void Start() {
        // Without initialize there is no channel; the caller learns of this only through the
        // message broadcast.
        if (channel == null) {
            message("createGroup before initialize");
            return;
        }
        manager.createGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                message("group created");
                // The name and passphrase exist only once the group does, hence the second request
                // from inside onSuccess.
                manager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                    @Override
                    public void onGroupInfoAvailable(WifiP2pGroup group) {
                        // A null group sends nothing, so whoever waits for DSS_WIFIAP_GROUP_INFO
                        // gets no answer this time.
                        if (group != null) {
                            send(new Intent("com.lannerio.plugin.DSS_WIFIAP_GROUP_INFO")
                                    .putExtra("com.lannerio.plugin.DSS_WIFIAP_GROUP_INFO_SSID", group.getNetworkName())
                                    .putExtra("com.lannerio.plugin.DSS_WIFIAP_GROUP_INFO_PASSPHRASE", group.getPassphrase()));
                        }
                    }
                });
            }

            @Override
            public void onFailure(int reason) {
                // reason is WifiP2pManager's failure code, passed on as a number inside the text.
                message("createGroup failed, reason: " + reason);
            }
        });
    }

    /** Removes the group; the system's connection-change broadcast reports the removal. */
    public void Stop() {
        // Ignored without a message when there is no channel, unlike Start.
        if (channel == null) {
            return;
        }
        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                message("group removed");
            }

            @Override
            public void onFailure(int reason) {
                message("removeGroup failed, reason: " + reason);
            }
        });
    }

    /**
     * Each status text goes both to logcat and to the listener as DSS_WIFIAP_VALUES.
     */
    private void message(String text) {
        Log.d(TAG, text);
        send(new Intent("com.lannerio.plugin.DSS_WIFIAP_VALUES").putExtra("com.lannerio.plugin.DSS_WIFIAP_MESSAGE", text));
    }

    private void send(Intent intent) {
        // Delivered only within this process; the listener must be registered with the same
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
