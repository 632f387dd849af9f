/*
 * Tests SocketPlugin's Wi-Fi P2P actions end to end. init makes the plugin's WifiAccessPoint get a
 * channel and register its receiver away from the test thread, so awaitChannel polls for that
 * receiver before reading the channel by reflection. The test then supplies group info through
 * Robolectric's WifiP2pManager shadow and sends the system's state and connection broadcasts
 * itself. It checks what reaches the createGroup, removeGroup and setOnStateChanged callbacks.
 */
package com.evdaza.trulogeld;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** SocketPlugin's Wi-Fi P2P group jobs; the test sends the system's P2P broadcasts. */
public class WifiP2pGroupTest extends AppBridgeTest {
    @Test
    public void createsReportsAndRemovesTheGroup() throws Exception {
        // Registered before init, so the state callback already exists when the first connection
        // broadcast arrives.
        exec("SocketPlugin", "setOnStateChanged", "state1", "[]");
        exec("SocketPlugin", "init", "init1", "[]");
        await("S01 init1 ");
        WifiP2pManager.Channel channel = awaitChannel();

        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName("DIRECT-tg");
        group.setPassphrase("pass1234");
        WifiP2pManager manager = activity.getSystemService(WifiP2pManager.class);
        // The shadow answers requestGroupInfo on this channel with this group, which is why the
        // plugin's own channel is needed.
        shadowOf(manager).setGroupInfo(channel, group);
        exec("SocketPlugin", "createGroup", "create1", "[]");
        // The group info reaches createGroup's callback as a success that keeps the callback, so
        // later events can still use it.
        await("S11 create1 {\"ssid\":\"DIRECT-tg\",\"passphrase\":\"pass1234\"}");
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        // An enabled-state broadcast after the group exists reaches the same createGroup callback
        // as a failure.
        await("F19 create1 sp2p enabled");
        exec("SocketPlugin", "createGroup", "create2", "[]");
        // A second createGroup is refused with an error instead of creating another group.
        await("F19 create2 screateGroup, group has already created");

        sendConnectionChanged(true);
        // Connection changes go to setOnStateChanged's callback, not to createGroup's.
        await("S11 state1 {\"type\":\"connected\",\"connected\":true}");

        exec("SocketPlugin", "removeGroup", "remove1", "[]");
        // Sent right after removeGroup, so both the remove and the state callback hear of the
        // disconnection.
        sendConnectionChanged(false);
        await("S11 remove1 ssuccessfully removed Group");
        await("S11 state1 {\"type\":\"connected\",\"connected\":false}");
    }

    @Test
    public void initTwiceListensOnce() throws Exception {
        exec("SocketPlugin", "setOnStateChanged", "state1", "[]");
        exec("SocketPlugin", "init", "init1", "[]");
        awaitChannel();
        exec("SocketPlugin", "init", "init2", "[]");
        await("S01 init2 ");
        sendConnectionChanged(true);
        await("S11 state1 {\"type\":\"connected\",\"connected\":true}");
        String received = received();
        // The same first and last index means a single connected-true event; a second receiver
        // would have sent it twice.
        assertTrue(received.indexOf("\"connected\":true") == received.lastIndexOf("\"connected\":true"));
    }

    private boolean listening() {
        // Looks for any receiver registered with the application whose filter has the P2P state
        // action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)) {
                return true;
            }
        }
        return false;
    }

    private void sendConnectionChanged(boolean groupFormed) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = groupFormed;
        // The group owner address is set so that a formed group's broadcast can carry it.
        info.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
    }

    /** The channel that init got on Cordova's thread pool, once it listens to the system. */
    private WifiP2pManager.Channel awaitChannel() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // A bounded wait; after five seconds the lookups below run anyway, and assertNotNull
        // reports the failure.
        while (!listening() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Reads the plugin's private mWifiAccessPoint by reflection, then that object's channel.
        Object accessPoint = ReflectionHelpers.getField(appView().getPluginManager().getPlugin("SocketPlugin"), "mWifiAccessPoint");
        WifiP2pManager.Channel channel = ReflectionHelpers.getField(accessPoint, "channel");
        assertNotNull(channel);
        return channel;
    }
}
