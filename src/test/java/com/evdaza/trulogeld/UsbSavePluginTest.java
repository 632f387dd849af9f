/*
 * Exercises UsbSavePlugin through the bridge. save and init open document pickers, which the test
 * answers with temp files before checking what was written into them. dirList and usbSupported are
 * checked against the storage directories and the USB host feature that Robolectric reports.
 */
package com.evdaza.trulogeld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** UsbSavePlugin's jobs; the test answers each picker as the user would. */
public class UsbSavePluginTest extends AppBridgeTest {
    @Test
    public void savesTheTextIntoThePickedDocumentAndReportsAFailedWrite() throws Exception {
        exec("UsbSavePlugin", "save", "save1", "[\"notes.txt\",\"hello\"]");
        // This success arrives before any picker is answered, and the callback stays open for the
        // later result.
        await("S11 save1 ");
        File picked = File.createTempFile("picked", ".txt");
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, "notes.txt", picked);
        assertEquals("hello", Files.readString(picked.toPath()));

        exec("UsbSavePlugin", "save", "save2", "[\"notes.txt\",\"lost\"]");
        // The Uri points beneath a plain file, which cannot hold entries, so opening it for
        // writing fails with FileNotFoundException.
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, "notes.txt", new File(picked, "notes.txt"));
        await("F09 save2 sjava.io.FileNotFoundException");
    }

    @Test
    public void initAsksForStorageThenWritesTheTimestampIntoCorifile() throws Exception {
        exec("UsbSavePlugin", "init", "init1", "[]");
        // init asks for storage first, and the folder picker follows without any answer to that
        // request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The tree picker carries no title, and its answer only has to be a Uri.
        answerPicker(Intent.ACTION_OPEN_DOCUMENT_TREE, null, File.createTempFile("folder", ""));
        File corifile = File.createTempFile("corifile", ".txt");
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, "corifile", corifile);
        // Fixed words, then a four-digit year, month and day, a T and the time, then a newline.
        assertTrue(Files.readString(corifile.toPath()).matches("Overwritten by MyCloud at \\d{4}-\\d\\d-\\d\\dT.*\n"));
    }

    @Test
    public void listsStorageDirectoriesAndTellsUsbHostSupport() throws Exception {
        exec("UsbSavePlugin", "dirList", "dirs1", "[]");
        // The first external files directory; the JSON reply escapes its slashes.
        String dir = activity.getExternalFilesDirs(null)[0].getAbsolutePath();
        // The list starts with the fixed entry "from L", then the directories.
        await("S11 dirs1 {\"dirlist\":[\"from L\",\"" + dir.replace("/", "\\/") + "\"]}");

        PackageManager packageManager = activity.getPackageManager();
        // Both settings of the USB host feature are tried, so the answer must come from
        // PackageManager.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        exec("UsbSavePlugin", "usbSupported", "usb1", "[]");
        await("S01 usb1 {\"isUsbSupported\":true}");
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        exec("UsbSavePlugin", "usbSupported", "usb2", "[]");
        await("S01 usb2 {\"isUsbSupported\":false}");
    }

    /** Checks the started picker and answers it with the Uri of file. */
    private void answerPicker(String action, String title, File file) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        // A null title means the started intent must carry no EXTRA_TITLE.
        assertEquals(title, started.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}
