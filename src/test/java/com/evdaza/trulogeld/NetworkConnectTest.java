/*
 * Checks that connectToNetwork adds and enables a WPA network from an SSID and passphrase, and
 * that it rejects a missing passphrase. Also checks that disconnect makes exactly one call to the
 * Wi-Fi system service.
 */
package com.evdaza.trulogeld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** SocketPlugin's connectToNetwork and disconnect; Robolectric's WifiManager plays the device. */
public class NetworkConnectTest extends AppBridgeTest {
    @Test
    public void joinsTheWpaNetwork() throws Exception {
        exec("SocketPlugin", "connectToNetwork", "connect1", "[\"home\",\"secret12\"]");
        await("S01 connect1 ");
        List<WifiConfiguration> networks = wifi().getConfiguredNetworks();
        assertEquals(1, networks.size());
        // The saved SSID is wrapped in double quotes, as WifiConfiguration expects for a text
        // SSID.
        assertEquals("\"home\"", networks.get(0).SSID);
        assertTrue(shadowOf(wifi()).isNetworkEnabled(networks.get(0).networkId));

        exec("SocketPlugin", "connectToNetwork", "connect2", "[\"home\"]");
        // A single argument is refused, and the failure text is sent as a string.
        await("F09 connect2 sparameter error");
    }

    @Test
    public void tellsWifiToDisconnect() throws Exception {
        List<String> calls = new ArrayList<>();
        // WifiManager forwards to its mService binder interface; wrapping it in a proxy records
        // each call while still performing it.
        Object service = ReflectionHelpers.getField(wifi(), "mService");
        // IWifiManager is a hidden platform interface, so it is looked up by name.
        Class<?> serviceType = Class.forName("android.net.wifi.IWifiManager");
        ReflectionHelpers.setField(wifi(), "mService", Proxy.newProxyInstance(serviceType.getClassLoader(),
                new Class<?>[]{serviceType}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.invoke(service, args);
                }));
        exec("SocketPlugin", "disconnect", "disconnect1", "[]");
        await("S01 disconnect1 ");
        // Exactly one call, named disconnect; any other service call from the plugin fails the
        // test.
        assertEquals(List.of("disconnect"), calls);
    }

    private WifiManager wifi() {
        return activity.getApplicationContext().getSystemService(WifiManager.class);
    }
}
