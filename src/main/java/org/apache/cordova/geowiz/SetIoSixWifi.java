package org.apache.cordova.geowiz;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that routes the app's process traffic over an unrestricted Wi-Fi network while
 * registered. Argument 0 "UNREGISTER" undoes it; any other value registers.
 */
public class SetIoSixWifi extends CordovaPlugin {

    private volatile boolean bulkEchoing;
    private final IntentFilter intentFilter = new IntentFilter();
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d("GeoWizp2p", "Start SetIoSixWifi");

        Context context = this.cordova.getActivity().getApplicationContext();
        Log.d("GeoWizp2p", "SetIoSixWifi: go get ConnectivityMge");
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Log.d("GeoWizp2p", "SetIoSixWifi: Is ConnectivityMgr Null? "+connectivityManager);
        // Reports the error but still returns true, so Cordova treats the action as handled.
        if (connectivityManager == null){
            String error = "ConnectivityManager is null, cannot try to force a mobile connection";
            Log.d("GeoWizp2p", error);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, error));
            return true;
        }
        String operation = "";
        // args.getString(0) throws JSONException when the array has no first element.
        if (!args.getString(0).equals("UNREGISTER")){
            // Clears any earlier callback and process binding first, so repeated register calls
            // leave at most one callback registered.
            if (networkCallback != null) {
                connectivityManager.bindProcessToNetwork(null);
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }

            NetworkRequest.Builder requestBuilder;
            try {
                requestBuilder = new NetworkRequest.Builder();
            } catch (NoClassDefFoundError e) {
                String error = e.getMessage();
                Log.d("GeoWizp2p", error);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, error));
                return true;
            }
            requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
            requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // Route the whole process over the Wi-Fi network once it becomes available
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }
            };
            connectivityManager.registerNetworkCallback(requestBuilder.build(),networkCallback);
            operation = "Register";
        }
        else {  //must be "UNREGISTER"
            // A second unregister is harmless and only reports "Already Unregistered".
            if (networkCallback != null) {
                connectivityManager.bindProcessToNetwork(null);
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
                operation = "Unregister";
            }
            else {
                operation = "Already Unregistered";
            }
        }

        JSONObject ret = new JSONObject();
        // "URL" echoes argument 0 unchanged, even when it is "UNREGISTER".
        ret.put("URL", args.getString(0));
        ret.put("Action", operation);
        PluginResult result = new PluginResult(PluginResult.Status.OK, ret);
        callbackContext.sendPluginResult(result);


        Log.d("GeoWizp2p", "SetIoSixWifi: Is ConnectivityMgr Null? "+connectivityManager);

        Log.d("GeoWizp2p", "SetIoSixWifi: done waiting");
        return true;
    }


    public String extractAddressFromUrl(String url) {
        final int prefixEnd = url.indexOf("://");
        if (prefixEnd > 0)
            url = url.substring(prefixEnd + 3);

        final int one = url.indexOf(":");
        if (one >= 0)
            url = url.substring(0, one);

        final int two = url.indexOf("/");
        if (two >= 0)
            url = url.substring(0, two);

        final int three = url.indexOf("?");
        if (three >= 0)
            url = url.substring(0, three);

        return url;
    }

    // Packs the first four address bytes into an int, lowest byte first
    private int lookupHost(final String host) {
        final InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(host);
        } catch (final UnknownHostException e) {
            // -1 is also the packed value of 255.255.255.255.
            return -1;
        }
        final byte[] addrBytes = inetAddress.getAddress();
        return ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
    }
}
