/*
 * Base for the app tests. Each test starts the real MainActivity under Robolectric, reads the web
 * view engine's CordovaBridge by reflection, and sends it gap_init to get the bridge secret. exec
 * then calls plugins by service name, and every message the native side queues for the page is
 * appended to one text that await searches. That text only grows during a test, so tests use a
 * fresh callback id wherever an earlier reply could match.
 */
package com.evdaza.trulogeld;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app (MainActivity with the plugins of config.xml) and talks to it as the page's
 * cordova.js does, through Cordova's bridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppBridgeTest {
    protected MainActivity activity;
    private CordovaBridge bridge;
    /**
     * Returned by gap_init; jsExec and jsRetrieveJsMessages need it on every call.
     */
    private int secret;
    /**
     * Every message received in this test, in arrival order; it is never cleared.
     */
    private final StringBuilder received = new StringBuilder();

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge is a private field of SystemWebViewEngine, hence the reflection.
        bridge = ReflectionHelpers.getField((SystemWebViewEngine) appView().getEngine(), "bridge");
        // The origin passed is the launch page's file URL; the reply is the secret as decimal
        // text.
        secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
    }

    protected CordovaWebView appView() {
        return ReflectionHelpers.getField(activity, "appView");
    }

    /** cordova.exec(success, error, service, action, args) with callbackId as its callback. */
    protected void exec(String service, String action, String callbackId, String argsJson) throws Exception {
        // Results that a plugin produces during the call itself come back in jsExec's return
        // value.
        String messages = bridge.jsExec(secret, service, action, callbackId, argsJson);
        if (messages != null) {
            received.append(messages);
        }
    }

    /** Runs the main looper until the page has been sent expected; fails after five seconds. */
    protected String await(String expected) throws Exception {
        // A wall-clock deadline, because plugin work on background threads runs whether or not the
        // main looper is idled.
        long end = System.currentTimeMillis() + 5000;
        while (!received.toString().contains(expected)) {
            assertTrue("no " + expected + " in " + received, System.currentTimeMillis() < end);
            // Runs pending main-thread work, such as broadcasts and activity results, and then
            // pulls whatever messages that work queued.
            shadowOf(Looper.getMainLooper()).idle();
            String messages = bridge.jsRetrieveJsMessages(secret, false);
            if (messages != null) {
                received.append(messages);
            }
            // Gives plugin threads time to act between polls.
            Thread.sleep(10);
        }
        return received.toString();
    }

    /** What the page has been sent so far, after the main looper has run. */
    protected String received() throws Exception {
        return await("");
    }
}
