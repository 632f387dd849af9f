/*
 * Drives SetIoSixWifi and SetMobileInternet through the bridge. A set with a URL must register
 * exactly one network callback whose request asks for that plugin's transport. A set with
 * UNREGISTER must remove it and answer Unregister, and a repeat must answer Already Unregistered.
 * The tests call the registered callback's onAvailable themselves to act as the system finding a
 * network.
 */
package com.evdaza.trulogeld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

/** SetIoSixWifi and SetMobileInternet; Robolectric's ConnectivityManager plays the system. */
public class NetworkBindingTest extends AppBridgeTest {
    /**
     * Counts register calls so each one uses a fresh callback id; otherwise await could match an
     * earlier reply.
     */
    private int registrations;

    @Test
    public void setIoSixWifiRegistersForWifiUntilUnregistered() throws Exception {
        ConnectivityManager.NetworkCallback callback = register("SetIoSixWifi", NetworkCapabilities.TRANSPORT_WIFI);
        // Its static setProcessDefaultNetwork is not seen by Robolectric; the call must still go through.
        callback.onAvailable(ShadowNetwork.newInstance(7));
        unregister("SetIoSixWifi");
    }

    @Test
    public void setMobileInternetBindsToCellularUntilUnregistered() throws Exception {
        // The first callback is dropped; the next register must have replaced it.
        register("SetMobileInternet", NetworkCapabilities.TRANSPORT_CELLULAR);
        // A second register replaces the first callback.
        ConnectivityManager.NetworkCallback callback = register("SetMobileInternet", NetworkCapabilities.TRANSPORT_CELLULAR);
        Network network = ShadowNetwork.newInstance(8);
        callback.onAvailable(network);
        // After onAvailable the process is bound to that network, as ConnectivityManager reports
        // it.
        assertEquals(network, connectivity().getBoundNetworkForProcess());
        unregister("SetMobileInternet");
        // Unregistering also releases the process binding.
        assertEquals(null, connectivity().getBoundNetworkForProcess());
    }

    private ConnectivityManager connectivity() {
        return activity.getApplicationContext().getSystemService(ConnectivityManager.class);
    }

    /** Registers through the plugin and gives back the one callback it registered for transport. */
    private ConnectivityManager.NetworkCallback register(String service, int transport) throws Exception {
        String callbackId = "register" + ++registrations;
        exec(service, "set", callbackId, "[\"https://example.org/\"]");
        // The JSON reply writes each slash as \/, so the expected text does too.
        await("S01 " + callbackId + " {\"URL\":\"https:\\/\\/example.org\\/\",\"Action\":\"Register\"}");
        // The shadow keeps its callbacks in a static map, whose values hold the request each
        // callback was registered with.
        Map<ConnectivityManager.NetworkCallback, Object> registered =
                ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        // Exactly one entry, so after a second register the first callback must be gone.
        assertEquals(1, registered.size());
        Map.Entry<ConnectivityManager.NetworkCallback, Object> registration = registered.entrySet().iterator().next();
        // For example, SetMobileInternet's request must ask for TRANSPORT_CELLULAR.
        assertTrue(((NetworkRequest) ReflectionHelpers.getField(registration.getValue(), "request")).hasTransport(transport));
        return registration.getKey();
    }

    /**
     * Fixed callback ids mean this can run only once per test, or its awaits would match the first
     * run's replies.
     */
    private void unregister(String service) throws Exception {
        exec(service, "set", "unregister1", "[\"UNREGISTER\"]");
        await("S01 unregister1 {\"URL\":\"UNREGISTER\",\"Action\":\"Unregister\"}");
        // The first unregister must leave no callback registered.
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
        // A second unregister finds nothing and reports that instead of failing.
        exec(service, "set", "unregister2", "[\"UNREGISTER\"]");
        await("S01 unregister2 {\"URL\":\"UNREGISTER\",\"Action\":\"Already Unregistered\"}");
    }
}
