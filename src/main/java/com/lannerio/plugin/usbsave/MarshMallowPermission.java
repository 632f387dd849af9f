/*
 * Checks and requests WRITE_EXTERNAL_STORAGE for the given activity. The request returns at once,
 * and the user's answer arrives later through the activity's permission result, tagged with this
 * class's request code.
 */
package com.lannerio.plugin.usbsave;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * The runtime storage permission that UsbSavePlugin needs from Android 6 (Marshmallow) on.
 */
public class MarshMallowPermission {
    /**
     * The request code that comes back with the permission result, so that result can be told
     * apart from other requests.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;

    private final Activity activity;

    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionForExternalStorage() {
        // Asks about this process's own pid and uid, so the answer reflects the app's own grant.
        return activity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Before Android 6 the permission is granted at install, so this is only reached from 6 on. */
    public void requestPermissionForExternalStorage() {
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }
}
