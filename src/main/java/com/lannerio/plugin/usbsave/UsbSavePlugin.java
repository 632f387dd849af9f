/*
 * A Cordova plugin that saves text through the system document pickers, lists external storage
 * directories and reports whether the device can act as a USB host. "save" stores the text in
 * mContent and opens a create-document picker. "init" resets state, sets mContent to a timestamp
 * line and opens a directory picker whose result leads on to a create-document picker. When either
 * create-document pick returns, onActivityResult writes mContent to the chosen document. mContent
 * and mWriteCallbackContext carry a request over to that later write, so they always reflect the
 * latest save or init call.
 */
package com.lannerio.plugin.usbsave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsbSavePlugin extends CordovaPlugin {
    private static final String TAG = "UsbSavePlugin";
    private static final String ACTION_SAVE = "save";
    private static final String ACTION_INIT = "init";
    private static final String ACTION_DIRLIST = "dirList";
    private static final String ACTION_USB__SUPPORTED = "usbSupported";

    /**
     * Request codes that let onActivityResult tell the directory picker's result from the
     * create-document picker's.
     */
    private static final int REQUEST_CODE_OPEN_DIRECTORY = 1;
    private static final int WRITE_REQUEST_CODE = 43;
    private Uri mCurrentDirectoryUri;

    public static final String SERVICE_TYPE = "_wdm_p2p._tcp";
    private MarshMallowPermission mPermission;
    private String mFileUriStr;
    private String mFolderUriStr;
    /**
     * Text that writeContent writes. It comes from save's second argument or initReq's timestamp
     * line, and a later call replaces it before an earlier pick returns.
     */
    private String mContent;
    /**
     * Set by getFiles to show which branch produced the list, and read back right after by
     * dirListReq.
     */
    private boolean fromL;
    /**
     * Callback of the latest save or init. Write failures are reported on it after its OK was
     * already sent.
     */
    private CallbackContext mWriteCallbackContext;

    /**
     * Dispatches on the action name. An unknown action gets an error and a false return.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if (ACTION_DIRLIST.equals(action)) {
            dirListReq(args, callbackContext);
            return true;
        }
        if (ACTION_SAVE.equals(action)) {
            saveReq(args, callbackContext);
            return true;
        }
        if (ACTION_INIT.equals(action)) {
            // As with save, OK is kept open so that a failed write can still be reported on it.
            mWriteCallbackContext = callbackContext;
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            // initReq must run first: it clears mFolderUriStr, which makes init open the directory
            // picker, and it sets mContent.
            initReq();
            init();
            return true;
        }
        if (ACTION_USB__SUPPORTED.equals(action)) {
            usbSupported(callbackContext);
            return true;
        }
        callbackContext.error(String.format("UsbSavePlugin - invalid action:%s", action));
        return false;
    }

    @SuppressLint("SimpleDateFormat")
    private void initReq() {
        mFolderUriStr = null;
        mFileUriStr = null;
        Date date = new Date();
        // SimpleDateFormat pads milliseconds to the letter count, so 45 ms prints as "000045". Z
        // prints an RFC 822 offset such as "+0100".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ");
        String s = formatter.format(date);
        mContent = "Overwritten by MyCloud at " + s + "\n";

        mPermission = new MarshMallowPermission(this.cordova.getActivity());

        // initReq does not wait on the outcome here; init is called straight after it.
        if (!mPermission.checkPermissionForExternalStorage()) {
            Log.d(TAG, "Permission to external storage` about to request");
            mPermission.requestPermissionForExternalStorage();
        }
    }

    /**
     * Replies once with {"isUsbSupported": true|false}, taken from the package manager's USB host
     * feature flag.
     */
    void usbSupported(CallbackContext callbackContext) {
        boolean hasUsbHost = this.cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);

        try {
            JSONObject obj = new JSONObject();
            obj.put("isUsbSupported", hasUsbHost);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, obj));
        } catch (JSONException e) {
            callbackContext.error(String.format("Failed to list"));
        }
    }

    void init() {
        if (mFolderUriStr == null) {
            cordova.setActivityResultCallback(this);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            cordova.startActivityForResult(this, intent, REQUEST_CODE_OPEN_DIRECTORY);
        } else {
            Uri folderUri = Uri.parse(mFolderUriStr);
            Uri fileUri = Uri.parse(mFileUriStr);
            if (isFileExist(folderUri)) {
                Toast.makeText(this.cordova.getActivity(), "File exists", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this.cordova.getActivity(), "File doesn't exist", Toast.LENGTH_SHORT).show();
            }

            Date date = new Date();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ");
            String s = formatter.format(date);
            // Writes a fresh timestamp line straight to the file URI with no picker. writeToFile
            // opens it in "rwt", so earlier content is replaced.
            writeToFile(fileUri, "Overwritten by MyCloud at " + s + "\n");
        }
    }

    /**
     * Results with other request codes, or cancelled picks, are ignored, so the caller keeps only
     * the OK it was already sent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        Uri uri;
        // The result data contains a URI for the document or directory that
        // the user selected.
        if (requestCode == REQUEST_CODE_OPEN_DIRECTORY && resultCode == Activity.RESULT_OK) {
            uri = result.getData();
            Log.d(TAG, String.format("Open Directory result Uri : %s", uri));
            updateDirectoryEntries(uri);
            // After a directory pick, a create-document picker is opened with the suggested name
            // "corifile". Its result comes back under WRITE_REQUEST_CODE and gets mContent.
            createFile("text/plain", "corifile");
        } else if (requestCode == WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            uri = result.getData();
            Log.d(TAG, String.format("Write request result Uri : %s", uri));
            // Perform operations on the document using its URI.
            writeContent(uri);
        }
    }

    void updateDirectoryEntries(Uri directoryUri) {
        mCurrentDirectoryUri = directoryUri;
    }

    private void createFile(String mimeType, String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        cordova.startActivityForResult(this, intent, WRITE_REQUEST_CODE);
    }

    /**
     * Opens the document in "rwt" mode (read, write, truncate), so any old content is dropped
     * before mContent is written. Success sends nothing further. Failures go to
     * mWriteCallbackContext as error strings.
     */
    private void writeContent(Uri uri) {
        ParcelFileDescriptor pfd = null;
        FileOutputStream fileOutputStream = null;
        try {
            pfd = this.cordova.getActivity().getContentResolver().
                    openFileDescriptor(uri, "rwt");
            fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor());
            // getBytes() encodes with the platform default charset.
            fileOutputStream.write(mContent.getBytes());
            // Let's ensure we close the output stream
            fileOutputStream.close();
            pfd.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mWriteCallbackContext.error(e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            mWriteCallbackContext.error(e.toString());
        } finally {
            // The finally block covers paths where write threw before the explicit closes.
            // closeQuietly skips null and swallows checked errors from a second close.
            closeQuietly(fileOutputStream);
            closeQuietly(pfd);
        }
    }

    /**
     * args 0 is the suggested file name and args 1 the content. A missing argument throws
     * JSONException out of execute.
     */
    private void saveReq(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        String fileName = args.getString(0);
        mContent = args.getString(1);
        createFile("text/plain", fileName);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        // OK is sent as soon as the picker is launched, before the user picks a location or
        // anything is written. The callback is kept, so a failed write comes later as an error.
        pluginResult.setKeepCallback(true);
        mWriteCallbackContext = callbackContext;
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Replies with {"dirlist": [marker, paths...]}. The first entry is "from L" or "not from L",
     * followed by each listable directory.
     */
    private void dirListReq(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        fromL = false;
        File[] files = getFiles();
        List<String> result = new ArrayList<>();
        if (fromL) {
            result.add("from L");
        } else {
            result.add("not from L");
        }
        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    // listFiles returns null for a non-directory or an unreadable one, so only
                    // directories whose contents can be listed are kept.
                    if (lsOk(file)) {
                        result.add(file.getAbsolutePath());
                    }
                } else {
                    Log.d(TAG, "file is empty");
                }
            }
        }
        // Example: two app directories, the second unreadable, on API 21 or later give ["from L",
        // first directory's absolute path].
        String[] resultStrArr = result.toArray(new String[result.size()]);

        Log.d(TAG, "The result: " + Arrays.toString(resultStrArr));

        JSONObject jsonObj = null;
        boolean ok = true;
        try {
            JSONArray dirList = new JSONArray(resultStrArr);
            jsonObj = new JSONObject();
            jsonObj.put("dirlist", dirList);
        } catch (JSONException ex) {
            ok = false;
        }

        if (ok) {
            sendCallbackResultJSON(callbackContext, PluginResult.Status.OK, jsonObj);
        } else {
            callbackContext.error(String.format("Failed to list"));
        }
    }

    /**
     * On API 21 (LOLLIPOP) or later, returns the app-specific directory on each external volume,
     * and an entry can be null when a volume is unavailable, hence the null check in dirListReq.
     * Earlier versions list the entries of /storage, which is null when unreadable.
     */
    File[] getFiles() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fromL = true;
            return this.cordova.getActivity().getExternalFilesDirs(null);
        }

        File store = new File("/storage");
        fromL = false;
        return store.listFiles();
    }

    boolean lsOk(File file) {
        File[] files = file.listFiles();
        return files != null;
    }

    /**
     * The callback is kept open, so the same callback can still receive later results.
     */
    private void sendCallbackResultJSON(CallbackContext callbackContext, PluginResult.Status status,
                                        JSONObject jsonObject) {
        PluginResult result = new PluginResult(status, jsonObject);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Returns true only when the URI opens in "rwt" mode. Either exception type yields false.
     */
    boolean isFileExist(Uri uri) {

        try {
            ParcelFileDescriptor pfd = this.cordova.getActivity().getContentResolver().
                    openFileDescriptor(uri, "rwt");
            pfd.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same open, write and close steps as writeContent, but the caller passes the text instead of
     * using mContent.
     */
    @SuppressWarnings("DanglingJavadoc")
    void writeToFile(Uri uri, String contents) {
        ParcelFileDescriptor pfd = null;
        FileOutputStream fileOutputStream = null;
        try {
            pfd = this.cordova.getActivity().getContentResolver().
                    openFileDescriptor(uri, "rwt");
            fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor());
            fileOutputStream.write(contents.getBytes());
            // Let's ensure we close the output stream
            fileOutputStream.close();
            pfd.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mWriteCallbackContext.error(e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            mWriteCallbackContext.error(e.toString());
        } finally {
            closeQuietly(fileOutputStream);
            closeQuietly(pfd);
        }
    }

    /**
     * Closes the given resource, ignoring checked exceptions.
     *
     * @param closeable to close
     */
    public void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }
}
