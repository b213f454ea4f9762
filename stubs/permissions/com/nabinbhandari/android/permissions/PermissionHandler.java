/*
 * Stand-in for the runtime-permission helper library of the same package (see Permissions).
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public abstract class PermissionHandler {

    public abstract void onGranted();

    /** Reports the permissions that are not held; override to react to them. */
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        Log.w("Permissions", "Denied: " + deniedPermissions);
    }
}
