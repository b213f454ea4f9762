/*
 * Stand-in for the runtime-permission helper library of the same package, which no registry here
 * serves. Written for this project from the app's calls: it asks nothing; it calls onGranted when
 * every permission is already held, and otherwise reports the missing ones to onDenied.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    /** Settings of a check; the app passes none. */
    public static class Options {
    }

    /**
     * This stub never reads rationale or options, whereas the library shows the rationale when it
     * asks the user.
     */
    public static void check(Context context, String[] permissions, String rationale,
                             Options options, PermissionHandler handler) {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            handler.onGranted();
        } else {
            handler.onDenied(context, denied);
        }
    }
}
