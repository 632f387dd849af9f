/*
 * Checks that read starts a chooser for a text/plain pick and that, when the picker returns a
 * file, the file's whole content reaches the callback as one string. A cancelled pick must send
 * nothing for its callback.
 */
package com.evdaza.trulogeld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** CordovaAndroidMediaRead; the test answers the text picker as the user would. */
public class CordovaAndroidMediaReadTest extends AppBridgeTest {
    @Test
    public void sendsThePickedFilesTextAndNothingOnCancel() throws Exception {
        File file = File.createTempFile("elog", ".txt");
        // Two lines with their newlines, so the expected message shows the text arrives unchanged.
        Files.writeString(file.toPath(), "first\nsecond\n");
        exec("CordovaAndroidMediaRead", "read", "read1", "[]");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent is a chooser that wraps the actual pick request in EXTRA_INTENT.
        Intent wanted = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", wanted.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // S marks success, and the s before the text marks a string payload.
        await("S01 read1 sfirst\nsecond\n");

        exec("CordovaAndroidMediaRead", "read", "read2", "[]");
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // A fresh callback id lets this check look for read2 alone in the gathered text.
        assertFalse(received().contains("read2"));
    }
}
