/*
 * Bridges JavaScript calls to TCP sockets and to a Wi-Fi access-point group helper in a Cordova
 * plugin. execute matches the action string and hands it to one private method. Socket actions
 * drive SocketAdapterImpl instances kept in socketAdapters under a key chosen by JavaScript, and
 * their events return as calls to window.Socket.dispatchEvent. Group actions run WifiAccessPoint
 * or NetworkConnect on Cordova's thread pool, and their outcome comes back later as local
 * broadcasts that MainBCReceiver turns into results on stored callback contexts. isCreateAllowed
 * gates createGroup: createGroup clears it, and init, removeGroup and a disconnected broadcast set
 * it again.
 */
package com.lannerio.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Messenger;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket - Cordova Plugin
 */
public class SocketPlugin extends CordovaPlugin {
  private static final String TAG = "SocketPlugin";
  /**
   * Action names compared in execute; each must match the string the JavaScript side sends, or
   * execute reports an invalid action.
   */
  private static final String ACTION_INIT = "init";
  private static final String ACTION_OPEN = "open";
  private static final String ACTION_WRITE = "write";
  private static final String ACTION_SHUTDOWNWRITE = "shutdownWrite";
  private static final String ACTION_CLOSE = "close";
  private static final String ACTION_SETOPTIONS = "setOptions";
  private static final String ACTION_CREATE_GROUP = "createGroup";
  private static final String ACTION_REMOVE_GROUP = "removeGroup";
  private static final String ACTION_SET_ONSTATECHANGE_CALLBACK = "setOnStateChanged";
  private static final String ACTION_DISCONNECT = "disconnect";
  private static final String ACTION_CONNECT_TO_NETWORK = "connectToNetwork";

  /**
   * Used as both the type value and the property key of the event built by sendConnected, e.g.
   * {"type":"connected","connected":true}.
   */
  private static final String EVENT_CONNECTED  = "connected";
  private static final String EVENT_CONNECTION_CHANGED  = "connectionChanged";
  private static final String EVENT_STATE_CHANGED  = "stateChanged";
  private static final String EVENT_GROUP_INFO  = "groupInfo";

  public static final String SERVICE_TYPE = "_wdm_p2p._tcp";

  /**
   * Registered in initialize and unregistered in onDestroy.
   */
  MainBCReceiver mBRReceiver;
  private Messenger mMessenger;
  private IntentFilter filter;

  /**
   * Built in initialize and never set back to null in this class, so the null branches below run
   * only if initialize did not run.
   */
  private WifiAccessPoint mWifiAccessPoint = null;
  private NetworkConnect mNetworkConnect = null;
  /**
   * Stored by setOnStateChanged with no reply; sendConnected sends every connection change to it
   * with keepCallback so the same JavaScript callback keeps firing.
   */
  private CallbackContext mOnStateChanged = null;
  /**
   * Set by both reqInit and reqCreateGroup; the state-changed and group-info broadcasts answer
   * whichever context was stored last.
   */
  private CallbackContext createGroupCallbackContext = null;
  /**
   * Cleared only when a disconnected broadcast reports a successful removal, so an earlier failure
   * report leaves it in place for a later success.
   */
  private CallbackContext removeGroupCallbackContext = null;
  /**
   * True when createGroup may start the access point; false from reqCreateGroup until reqInit,
   * reqRemoveGroup or a disconnected broadcast sets it again.
   */
  private boolean isCreateAllowed = true;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) 
  {
    super.initialize(cordova, webView);
    Log.v(TAG,"Init LanneRioPlugin");

    // Registering through LocalBroadcastManager means only intents sent with the same manager in
    // this process reach the receiver.
    mBRReceiver = new MainBCReceiver();
    this.filter = new IntentFilter();
    this.filter.addAction("com.lannerio.plugin.DSS_WIFIAP_VALUES");
    this.filter.addAction("com.lannerio.plugin.DSS_WIFIAP_SERVERADDRESS");
    this.filter.addAction("com.lannerio.plugin.DSS_WIFIAP_STATE_CHANGED");
    this.filter.addAction("com.lannerio.plugin.DSS_WIFIAP_CONNECTION_CHANGED");
    this.filter.addAction("com.lannerio.plugin.DSS_WIFIAP_GROUP_INFO");
    LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(mBRReceiver, filter);


    try {
      print_line("","Group socketserver started.");
    } catch (Exception ioe) {
      print_line("","groupseocket error, :" + ioe.toString());
    }

    // Only builds the helpers; WifiAccessPoint.initialize is not called until the init action
    // runs.
    mWifiAccessPoint = new WifiAccessPoint(cordova.getActivity());
    mNetworkConnect = new NetworkConnect();
  }

  @Override
  public void onNewIntent(Intent intent)
  {
    Log.d(TAG, "LanneRioPlugin, onNewIntent ...");
  }

  @Override
  public void onStop()
  {
    Log.d(TAG, "onStop-let ...");
  }

  @Override
  public void onPause(boolean multitasking)
  {
    Log.d(TAG, "onPause ...");
  }
  
  @Override
  public void onResume(boolean multitasking)
  {
    Log.d(TAG, "onResume ...");
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "LanneRioPlugin, onDestroy ...");

    // The access point is stopped before the sockets are closed and the receiver is removed.
    if( mWifiAccessPoint != null )
    {
      mWifiAccessPoint.Stop();
    }

    // A copy is walked, because each close removes its key through the close event.
    for (SocketAdapter socketAdapter : new ArrayList<SocketAdapter>(socketAdapters.values())) {
      try {
        socketAdapter.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Unregistering after the sockets close leaves the receiver in place while they shut down.
    LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(mBRReceiver);

    super.onDestroy();
  }

  /**
   * Keyed by the socket key from JavaScript. OpenEventHandler adds an entry only after a
   * successful open, and CloseEventHandler removes it. A second successful open with the same key
   * replaces the first entry in the map.
   */
  Map<String, SocketAdapter> socketAdapters = new HashMap<String, SocketAdapter>();

  @Override
  public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException 
  {
    // Returns true for every known action even though most answer later through the callback; only
    // an unknown action returns false, after an error is sent.
    if (ACTION_INIT.equals(action)) {
      reqInit(callbackContext);
    } else if (ACTION_OPEN.equals(action)) {
      open(args, callbackContext);
    } else if (ACTION_WRITE.equals(action)) {
      write(args, callbackContext);
    } else if (ACTION_SHUTDOWNWRITE.equals(action)) {
      shutdownWrite(args, callbackContext);
    } else if (ACTION_CLOSE.equals(action)) {
      close(args, callbackContext);
    } else if (ACTION_SETOPTIONS.equals(action)) {
      setOptions(args, callbackContext);
    } else if( ACTION_CREATE_GROUP.equals(action)) {
      Log.d(TAG, "ACTION_CREATE_GROUP received...");
      reqCreateGroup(callbackContext);
    } else if( ACTION_REMOVE_GROUP.equals(action) ) {
      Log.d(TAG, "ACTION_REMOVE_GROUP received...");
      reqRemoveGroup(callbackContext);
    } else if( ACTION_SET_ONSTATECHANGE_CALLBACK.equals(action)) {
      Log.d(TAG, "setStateChanged is called...");
      // The context is kept without any result, so it stays open for sendConnected.
      mOnStateChanged = callbackContext;
    } else if( ACTION_CONNECT_TO_NETWORK.equals(action)) {
      Log.d(TAG, "connectToNetwork is called...");
      reqConnectToNetwork(args, callbackContext);
    } else if (ACTION_DISCONNECT.equals(action)) {
      Log.d(TAG, "disconnect is called...");
      reqDisconnect(callbackContext);
    } else {
      callbackContext.error(String.format("SocketPlugin - invalid action: %s", action));
      return false;
    }
    return true;
  }

  /**
   * The adapter is not in socketAdapters until its open event fires. Until then, write, close and
   * the other socket actions for this key throw IllegalStateException. The open callback is
   * answered by either OpenEventHandler or OpenErrorEventHandler.
   */
  private void open(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    final String socketKey = args.getString(0);
    final String hostName = args.getString(1);
    final int port = args.getInt(2);
    final boolean useTLS = args.getBoolean(3);

    SocketAdapter socketAdapter = new SocketAdapterImpl();
    socketAdapter.setCloseEventHandler(new CloseEventHandler(socketKey));
    socketAdapter.setDataConsumer(new DataConsumer(socketKey));
    socketAdapter.setErrorEventHandler(new ErrorEventHandler(socketKey));
    socketAdapter.setOpenErrorEventHandler(new OpenErrorEventHandler(callbackContext));
    socketAdapter.setOpenEventHandler(new OpenEventHandler(socketKey, socketAdapter, callbackContext));

    socketAdapter.open(hostName, port, useTLS);
  }

  private void write(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    final String socketKey = args.getString(0);

    final JSONArray data = args.getJSONArray(1);
    // Each JSON number is cast to byte, keeping its low 8 bits: 255 becomes -1 and 256 becomes 0.
    // A non-numeric entry throws JSONException out of execute.
    byte[] byteArray = new byte[data.length()];
    for(int i = 0; i < byteArray.length; i++) {
      byteArray[i] = (byte)data.getInt(i);
    }

    // Both an unknown key and an I/O failure reach JavaScript as the exception's toString text.
    try {
      SocketAdapter socketAdapter = getSocketAdapter(socketKey);
      socketAdapter.write(byteArray);
      callbackContext.success();
    } catch (IOException e) {
      callbackContext.error(e.toString());
    } catch (IllegalStateException e) {
      callbackContext.error(e.toString());
    }
  }

  private void shutdownWrite(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    final String socketKey = args.getString(0);
    try {
      SocketAdapter socketAdapter = getSocketAdapter(socketKey);
      socketAdapter.shutdownWrite();
      callbackContext.success();
    } catch (IOException e) {
      callbackContext.error(e.toString());
    } catch (IllegalStateException e) {
      callbackContext.error(e.toString());
    }
  }

  /**
   * Success is sent once close returns; the map entry is removed by the close event, not here.
   */
  private void close(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    final String socketKey = args.getString(0);
    try {
      SocketAdapter socketAdapter = getSocketAdapter(socketKey);
      socketAdapter.close();
      callbackContext.success();
    } catch (IOException e) {
      callbackContext.error(e.toString());
    } catch (IllegalStateException e) {
      callbackContext.error(e.toString());
    }
  }

  private void setOptions(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    final String socketKey = args.getString(0);
    final JSONObject options = args.getJSONObject(1);
    try {
      SocketAdapter socketAdapter = getSocketAdapter(socketKey);

      // Absent keys become null through the helpers below. For example, {"soTimeout":5000} gives
      // soTimeout 5000 and leaves the other six options null.
      SocketAdapterOptions socketAdapterOptions = new SocketAdapterOptions();
      socketAdapterOptions.setKeepAlive(getBooleanPropertyFromJSON(options, "keepAlive"));
      socketAdapterOptions.setOobInline(getBooleanPropertyFromJSON(options, "oobInline"));
      socketAdapterOptions.setReceiveBufferSize(getIntegerPropertyFromJSON(options, "receiveBufferSize"));
      socketAdapterOptions.setSendBufferSize(getIntegerPropertyFromJSON(options, "sendBufferSize"));
      socketAdapterOptions.setSoLinger(getIntegerPropertyFromJSON(options, "soLinger"));
      socketAdapterOptions.setSoTimeout(getIntegerPropertyFromJSON(options, "soTimeout"));
      socketAdapterOptions.setTrafficClass(getIntegerPropertyFromJSON(options, "trafficClass"));

      socketAdapter.setOptions(socketAdapterOptions);

      callbackContext.success();
    } catch (IOException e) {
      callbackContext.error(e.toString());
    } catch (IllegalStateException e) {
      callbackContext.error(e.toString());
    }
  }

  private Boolean getBooleanPropertyFromJSON(JSONObject json, String propertyName) throws JSONException {
    // Returns null rather than false when the key is missing, so the caller can tell "not given"
    // apart from false; a present but non-boolean value throws JSONException.
    return json.has(propertyName)? json.getBoolean(propertyName) : null;
  }

  private Integer getIntegerPropertyFromJSON(JSONObject json, String propertyName) throws JSONException {
    return json.has(propertyName)? json.getInt(propertyName) : null;
  }

  /**
   * Throws the same exception type that the socket actions catch, so a missing key becomes an
   * error callback instead of an exception out of execute.
   */
  private SocketAdapter getSocketAdapter(String socketKey) throws IllegalStateException {
    if (!socketAdapters.containsKey(socketKey)) {
      throw new IllegalStateException("Socket isn't connected.");
    }
    return socketAdapters.get(socketKey);
  }

  private void dispatchEvent(JSONObject eventObject) {
    // The JSON text is placed directly as the argument, e.g.
    // window.Socket.dispatchEvent({"type":"Close","hasError":false,"socketKey":"a"}); .
    webView.sendJavascript(String.format("window.Socket.dispatchEvent(%s);", eventObject.toString()));
  }
  
  /**
   * Stores the init callback as the createGroup context, so later state-changed and group-info
   * broadcasts go to it until createGroup stores its own. Success is sent at once, without waiting
   * for initialize to run on the pool thread.
   */
  private void reqInit(CallbackContext callbackContext ) {
    Log.d(TAG, "reqInit...");
    createGroupCallbackContext = callbackContext;

    isCreateAllowed = true;
      
    // In this branch the access point is also constructed on the pool thread before initialize.
    if( mWifiAccessPoint == null ) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                mWifiAccessPoint = new WifiAccessPoint(cordova.getActivity());
                mWifiAccessPoint.initialize();
            }
        });
        sendCallbackResultSuccess(createGroupCallbackContext);
    } else {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                mWifiAccessPoint.initialize();
            }
        });
        sendCallbackResultSuccess(createGroupCallbackContext);
    } 
  }

  /**
   * The group's ssid and passphrase arrive later through the group-info broadcast, not from this
   * call. While the flag is false, a second call gets an error on its own context and leaves the
   * stored context unchanged.
   */
  private void reqCreateGroup(CallbackContext callbackContext ) {
      Log.d(TAG, "reqCreateGroup...");
      if( isCreateAllowed ) {
        createGroupCallbackContext = callbackContext;

        // Cleared before Start runs, so a repeated createGroup is refused even while the first is
        // still starting.
        isCreateAllowed = false;

          Log.d(TAG, "reqCreateGroup, allowed...");

        if( mWifiAccessPoint != null ) {
          cordova.getThreadPool().execute(new Runnable() {
            public void run() {
              Log.d(TAG, "reqCreateGroup, AP start...");
              mWifiAccessPoint.Start();
            }
          });
        } else {
            Log.d(TAG, "createGroup before initialize...");
            sendCallbackResultString(createGroupCallbackContext,PluginResult.Status.ERROR, "createGroup before initialize");
        } 
      } else {
        Log.d(TAG, "createGroup, group has already created");
        sendCallbackResultString(callbackContext,PluginResult.Status.ERROR, "createGroup, group has already created");
      }
  }

  /**
   * Stop runs on a pool thread, and the removal result comes from the connection-changed
   * broadcast. isCreateAllowed is set true at once, without waiting for that broadcast.
   */
  private void reqRemoveGroup() {
    Log.d(TAG, "reqRemoveGroup...");
    if( mWifiAccessPoint != null ) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                Log.d(TAG, "reqRemoveGroup...Stopping AP");
                mWifiAccessPoint.Stop();
            }
        });
    } else {
        sendCallbackResultString(removeGroupCallbackContext,PluginResult.Status.ERROR, "reqRemoveGroup before initialize");
    }

    isCreateAllowed = true;
  }

  /**
   * The context is stored before the work starts, so both the error branch and the receiver can
   * answer it.
   */
  private void reqRemoveGroup(CallbackContext callbackContext ) {
    Log.d(TAG, "reqRemoveGroup with ctx...");
    removeGroupCallbackContext = callbackContext;
    reqRemoveGroup();
  }

  /**
   * Missing or non-string arguments are answered with "parameter error" instead of throwing
   * JSONException out of execute. The application context is captured for use on the pool thread.
   */
  private void reqConnectToNetwork(CordovaArgs args, CallbackContext cbk ) {
      Log.d(TAG, "reqConnectToNetwork with ctx...");
      final Context context = this.cordova.getActivity().getApplicationContext();
      final String ssid, passphrase;
      try {
          ssid = args.getString(0);
          passphrase = args.getString(1);
      } catch( JSONException e) {
          Log.d(TAG, "parameter error...");
          cbk.error("parameter error");
          return;
      }
      Log.d(TAG, "reqConnectToNetwork, ssid: "+ssid );
      if( mNetworkConnect != null ) {
          cordova.getThreadPool().execute(new Runnable() {
            public void run() {
              Log.d(TAG, "reqConnectToNetwork... Connecting...");
              // Success means only that the network was added, not that it was joined.
              if (mNetworkConnect.connectToNetwork(context, ssid, passphrase)) {
                cbk.success();
              } else {
                cbk.error("failed to add network");
              }
            }
          });
      } else {
          cbk.error("reqConnectToNetwork before initialize");
      }
  }

  /**
   * Success is sent after disconnect returns; no result from it is checked.
   */
  private void reqDisconnect(CallbackContext cbk ) {
      Log.d(TAG, "reqDisconnect with ctx...");
      final Context context = this.cordova.getActivity().getApplicationContext();

      if( mNetworkConnect != null ) {
          cordova.getThreadPool().execute(new Runnable() {
            public void run() {
              Log.d(TAG, "reqDisconnect... Connecting...");
              mNetworkConnect.disconnect(context);
              cbk.success();
            }
          });
      } else {
          cbk.error("reqDisconnect before initialize");
      }
  }

  /* Receiver for the access point broadcasts */
  private class MainBCReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Each branch below handles one of the five actions added to the filter in initialize.
        String action = intent.getAction();

        if ("com.lannerio.plugin.DSS_WIFIAP_VALUES".equals(action)) {

          String message = intent.getStringExtra("com.lannerio.plugin.DSS_WIFIAP_MESSAGE");

          print_line("AP", message);
        } else if ("com.lannerio.plugin.DSS_WIFIAP_SERVERADDRESS".equals(action)) {

        InetAddress address = (InetAddress)intent.getSerializableExtra("com.lannerio.plugin.DSS_WIFIAP_INETADDRESS");

        print_line("AP", "inet address" + address.getHostAddress());
        } else if ("com.lannerio.plugin.DSS_WIFIAP_STATE_CHANGED".equals(action)) {
        Log.d(TAG,"DSS_WIFIAP_STATE_CHANGED...");
        // A missing extra counts as disabled.
        Boolean p2p_enabled = intent.getBooleanExtra("com.lannerio.plugin.DSS_WIFIAP_STATE_CHANGED_IS_ENABLED", false);

        // In both branches the state is sent with keepCallback, so the same context can still
        // receive the group info afterward.
        if(!p2p_enabled) {
            if( createGroupCallbackContext != null ) {
                sendCallbackResultString(createGroupCallbackContext, PluginResult.Status.ERROR, "p2p not enabled");
            } else {
                Log.d(TAG,"p2p not enabled. no createGroupCallbackContext available");
            }
        } else {
            if( createGroupCallbackContext != null ) {
                sendCallbackResultString(createGroupCallbackContext, PluginResult.Status.ERROR, "p2p enabled");
            } else {
                Log.d(TAG,"p2p enabled. no createGroupCallbackContext available");
            }
        }

        } else if ("com.lannerio.plugin.DSS_WIFIAP_CONNECTION_CHANGED".equals(action)) {
            Log.d(TAG,"DSS_WIFIAP_CONNECTION_CHANGED...");
            // A missing extra counts as disconnected.
            Boolean connected = intent.getBooleanExtra("com.lannerio.plugin.DSS_WIFIAP_CONNECTION_CHANGED_IS_CONNECTED", false);

            // With connected true, removal is reported as failed and the context is kept. A later
            // disconnected broadcast reports success and only then clears it.
            if( removeGroupCallbackContext != null ) {
                if( connected ) {
                    sendCallbackResultString(removeGroupCallbackContext, PluginResult.Status.ERROR, "failed to removeGroup");
                } else {
                    sendCallbackResultString(removeGroupCallbackContext, PluginResult.Status.OK, "successfully removed Group");
                    removeGroupCallbackContext = null;
                }
            }

            // An active connection blocks createGroup; a disconnection allows it again.
            isCreateAllowed = !connected;

            // The JavaScript state callback is told of every connection change, whether or not a
            // removeGroup is pending.
            sendConnected( connected );
        } else if ("com.lannerio.plugin.DSS_WIFIAP_GROUP_INFO".equals(action)) {
            Log.d(TAG,"DSS_WIFIAP_GROUP_INFO...");
            String ssid = intent.getStringExtra("com.lannerio.plugin.DSS_WIFIAP_GROUP_INFO_SSID");
            String passphrase = intent.getStringExtra("com.lannerio.plugin.DSS_WIFIAP_GROUP_INFO_PASSPHRASE");
            Log.d(TAG,"DSS_WIFIAP_GROUP_INFO...ssid: "+ssid);
            // With no stored context the group info is only logged. Otherwise ssid and passphrase
            // go out as one JSON result with keepCallback.
            if( createGroupCallbackContext != null ) {
                JSONObject json = new JSONObject();
                try {
                    json.put("ssid", ssid);
                    json.put("passphrase", passphrase);
                    sendCallbackResultJSON(createGroupCallbackContext, PluginResult.Status.OK, json);
                } catch( JSONException e ) {
                    sendCallbackResultString(createGroupCallbackContext, PluginResult.Status.ERROR, "JSON error");
                }
            }
        }
    }
  }

  /**
   * Receives the adapter and the open callback from open so that success both registers the
   * adapter and answers that call.
   */
  private class OpenEventHandler implements Consumer<Void> {
    private String socketKey;
    private SocketAdapter socketAdapter;
    private CallbackContext openCallbackContext;
    public OpenEventHandler(String socketKey, SocketAdapter socketAdapter, CallbackContext openCallbackContext) {
      this.socketKey = socketKey;
      this.socketAdapter = socketAdapter;
      this.openCallbackContext = openCallbackContext;
    }

    public void accept(Void voidObject) {
      // Until this put, the key is unknown to getSocketAdapter.
      SocketPlugin.this.socketAdapters.put(socketKey, socketAdapter);
      SocketPlugin.this.sendCallbackResultSuccess(openCallbackContext);
    }
  }

  /**
   * On open failure the adapter never enters socketAdapters; only the open callback gets the
   * message.
   */
  private class OpenErrorEventHandler implements Consumer<String> {
    private CallbackContext openCallbackContext;

    public OpenErrorEventHandler(CallbackContext openCallbackContext) {
      this.openCallbackContext = openCallbackContext;
    }

    public void accept(String errorMessage) {
      SocketPlugin.this.sendCallbackResultString(openCallbackContext, PluginResult.Status.ERROR, errorMessage);
    }
  }

  private class ErrorEventHandler implements Consumer<String> {
    private String socketKey;

    public ErrorEventHandler(String socketKey) {
      this.socketKey = socketKey;
    }

    /**
     * Errors go to JavaScript as an event carrying the socket key, not through any stored
     * callback.
     */
    public void accept(String errorMessage) {
      try {
        JSONObject eventObject = new JSONObject();
        eventObject.put("type", "Error");
        eventObject.put("errorMessage", errorMessage);
        eventObject.put("socketKey", socketKey);
        SocketPlugin.this.dispatchEvent(eventObject);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  private class DataConsumer implements Consumer<byte[]> {
    private String socketKey;

    public DataConsumer(String socketKey) {
      this.socketKey = socketKey;
    }

    /**
     * The bytes are sent as a JSON array of signed values from -128 to 127, so a received 0xFF
     * arrives as -1.
     */
    public void accept(byte[] data) {
      try {
        JSONObject eventObject = new JSONObject();
        eventObject.put("type", "DataReceived");
        eventObject.put("data", new JSONArray(toByteList(data)));
        eventObject.put("socketKey", socketKey);
        SocketPlugin.this.dispatchEvent(eventObject);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    /**
     * Boxes each byte so that JSONArray can be built from a List.
     */
    private List<Byte> toByteList(byte[] byteArray) {
      List<Byte> byteList = new ArrayList<Byte>(byteArray.length);
      for(int i = 0; i < byteArray.length; i++) {
        byteList.add(Byte.valueOf(byteArray[i]));
      }
      return byteList;
    }
  }

  private class CloseEventHandler implements Consumer<Boolean> {
    private String socketKey;

    public CloseEventHandler(String socketKey) {
      this.socketKey = socketKey;
    }

    public void accept(Boolean hasError) {
      // The entry is removed before the Close event is sent, so the key is already free when
      // JavaScript handles the event.
      SocketPlugin.this.socketAdapters.remove(socketKey);
      try {
        JSONObject eventObject = new JSONObject();
        eventObject.put("type", "Close");
        eventObject.put("hasError", hasError.booleanValue());
        eventObject.put("socketKey", socketKey);
        SocketPlugin.this.dispatchEvent(eventObject);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The event is built even when no callback is registered; then it is dropped.
   */
  private void sendConnected( boolean connected ) {
      Log.d(TAG,"sendConnected...");
      JSONObject eventObject = new JSONObject();
      try {
        eventObject.put("type", EVENT_CONNECTED);
        eventObject.put(EVENT_CONNECTED, connected);
    } catch (JSONException e) {
        Log.d(TAG,"sendConnected. error..");
        e.printStackTrace();
      }

      // No state callback registered from JavaScript yet
      if( mOnStateChanged == null ) {
          return;
      }

      PluginResult dataResult = new PluginResult(PluginResult.Status.OK, eventObject);
      dataResult.setKeepCallback(true);
      mOnStateChanged.sendPluginResult(dataResult);
  }

  /**
   * keepCallback keeps the context open, so one JavaScript callback can get several results, e.g.
   * a state change followed by group info.
   */
  private void sendCallbackResultString(CallbackContext cbck, PluginResult.Status status, String resultString ) {
    PluginResult result = new PluginResult(status, resultString);
    result.setKeepCallback(true);
    cbck.sendPluginResult(result);
  }

  private void sendCallbackResultJSON(CallbackContext cbck, PluginResult.Status status, JSONObject json ) {
    PluginResult result = new PluginResult(status, json);
    result.setKeepCallback(true);
    cbck.sendPluginResult(result);
  }

  /**
   * Without keepCallback this result is final for its callback on the JavaScript side.
   */
  private void sendCallbackResultSuccess(CallbackContext cbck) {
    PluginResult result = new PluginResult(PluginResult.Status.OK);
    cbck.sendPluginResult(result);
  }


  /**
   * Only logs at debug level with the id as prefix, e.g. "AP: " followed by the message.
   */
  public void print_line(String id, final String text)
  {
    Log.d(TAG, id + ": " + text);
  }

}
