/*
 * Smoke test that the launch page is loaded and that each service name the page uses reaches a
 * working plugin. It uses an answer each plugin gives without hardware: the chooser, the error for
 * an unknown action, or the reply to unregistering when nothing is registered.
 */
package com.evdaza.trulogeld;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class MainActivityTest extends AppBridgeTest {
    @Test
    public void startsWithTheLaunchPageAndReachesEachPluginOfConfigXml() throws Exception {
        assertEquals("file:///android_asset/www/index.html", appView().getUrl());

        exec("CordovaAndroidMediaRead", "read", "media1", "[]");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());

        exec("SocketPlugin", "nope", "socket1", "[]");
        await("F09 socket1 sSocketPlugin - invalid action: nope");
        exec("UsbSavePlugin", "nope", "usb1", "[]");
        // Each plugin's error text is matched exactly as it is sent, spacing included.
        await("F09 usb1 sUsbSavePlugin - invalid action:nope");
        exec("SetIoSixWifi", "set", "wifi1", "[\"UNREGISTER\"]");
        await("S01 wifi1 {\"URL\":\"UNREGISTER\",\"Action\":\"Already Unregistered\"}");
        exec("SetMobileInternet", "set", "mobile1", "[\"UNREGISTER\"]");
        await("S01 mobile1 {\"URL\":\"UNREGISTER\",\"Action\":\"Already Unregistered\"}");
    }
}
