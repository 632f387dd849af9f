/*
 * Lets JavaScript pick one plain-text document and receive its contents as a string. execute saves
 * the callback and opens a system chooser. The picked document's URI comes back in
 * onActivityResult, which reads it line by line, copies it into the app's private file
 * "newFileName" and sends the joined text to the saved callback. The two methods share only
 * callbackContextPlugin, so the reply goes to whichever execute call ran last.
 */
package com.calvinix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class CordovaAndroidMediaRead extends CordovaPlugin {

    Uri TextUri;
    /**
     * Replaced on every execute, so a second call made before the first pick returns takes over
     * the reply.
     */
    CallbackContext callbackContextPlugin; // Returned back to client

    /**
     * The action and data arguments are not read, so every action opens the same chooser.
     * Returning true tells Cordova the call was handled; the real answer is sent later from
     * onActivityResult.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Initialize CallbackContext
        // Run thru @override onActivityResult to grab result data (elog)
        // Return elog data string directly from plugin onActivityResult
        callbackContextPlugin = callbackContext;
        Log.i("MyMediaCode", "EXECUTE");

        // Open File Explorer to select .eLog file, or whatever text file
        Intent intentFileReceive = new Intent(Intent.ACTION_GET_CONTENT);
        // Limits the chooser to plain-text documents, and CATEGORY_OPENABLE limits it to ones that
        // openInputStream can stream.
        intentFileReceive.setType("text/plain");
        intentFileReceive.addCategory(Intent.CATEGORY_OPENABLE );
        try {

            // Routes the chooser's result back to this plugin's onActivityResult.
            cordova.setActivityResultCallback(this);
            cordova.startActivityForResult(this, Intent.createChooser(intentFileReceive,
                    "Select a File to Upload"), 0 );
        }

        catch (Exception e){
            System.out.println ( "browseClick :" + e);}

        return true;
    }

    /**
     * requestCode is only logged and never compared, so any result delivered to this plugin is
     * treated as a file pick.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Context appContext = cordova.getActivity();

        Log.i("MyMediaCode", "requestCode=" + requestCode);
        Log.i("MyMediaCode", "resultCode=" + resultCode);
        if (data == null) {
            Log.i("MyMediaCode", "data=" + null);
        } else {
            Log.i("MyMediaCode", "data=Not Null");
        }

        // A cancelled pick sends nothing to the callback.
        if (resultCode == Activity.RESULT_OK) {  // handle the result

            if (data != null) {
                Uri returnUri = data.getData();
                Log.i("MyMediaCode", "uri=" + returnUri);

                String fileName = null;
                Log.i("MyMediaCode", "fileName=" + fileName);

                // The MIME type is only logged; reading goes ahead whatever it is.
                final String mimeType = appContext.getContentResolver()
                        .getType(returnUri);
                Log.i("MyMediaCode", "mimeType=" + mimeType);

                // Both are closed on every path, an error included.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(cordova.getActivity().getContentResolver().openInputStream(returnUri)));

                    FileOutputStream fOut = appContext.openFileOutput("newFileName",
                            Context.MODE_PRIVATE)) {
                    // text gathers the lines joined by "\n", while fOut gets each line followed by
                    // "\n".
                    String text = "";
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        // Each line is written to the copy with a "\n" terminator.
                        fOut.write((line + "\n").getBytes());
                        // No separator goes before the first line, so lines "a" and "b" build "a"
                        // and then "a\nb".
                        if (text != "")
                            text += "\n";
                        text += line;
                    }
                    // A final newline is appended, so "a", "b" ends as "a\nb\n", which matches the
                    // bytes written to the copy.
                    text += "\n";
                    br.close();
                    fOut.close();

                    JSONObject elogJSON = new JSONObject();
                    try {
                        // JSONException thrown by elogJSON.put()
                        text.getBytes("UTF-16");
                        elogJSON.put("elogStr", URLEncoder.encode(text, "UTF-8"));
                        URLEncoder.encode(text, "UTF-8");
                    }
                    catch (JSONException err) {
                        callbackContextPlugin.error(String.format("Failed to get file"));
                    }

                    // The reply is the plain joined text. The callback is not kept, so this is its
                    // only reply.
                    callbackContextPlugin.success(text);

                } catch (IOException e) {
                    e.printStackTrace();
                    // Any read or copy failure, including one from opening the picked URI, is
                    // reported as this fixed message.
                    callbackContextPlugin.error(String.format("Failed to get file"));
                }

                Log.i("MyMediaCode", "Null filename data received!");
            }
        }


    }

}
