/*
 * Logs the data string of every broadcast intent it receives at error level and takes no other
 * action.
 */
package com.android.touchit.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Package---", intent.getDataString());
    }
}
