/*
 * Answers questions about installed packages by scanning the PackageManager's installed list and
 * matching the package name exactly: whether a package is present, its version name, and its
 * launch intent. Each method fetches a fresh list on every call and keeps no state.
 */
package com.android.touchit.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class Utils {

    public static boolean getInstalledApp(Context context, String appId) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packs = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo data : packs) {
            // Matching is exact and case-sensitive; a null appId never matches, so the result is
            // false.
            if (data.packageName.equals(appId)) {
                return true;
            }
        }
        return false;
    }

    public static String getVersionOfApp(Context context, String appId) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packs = packageManager.getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if (p.packageName.equals(appId)) {
                return p.versionName;
            }
        }
        // An empty string signals that no installed package matched.
        return "";
    }

    public static Intent getIntentPath(Context context, String appId) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packs = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo data : packs) {
            if (data.packageName.equals(appId)) {
                return packageManager.getLaunchIntentForPackage(data.packageName);
            }
        }
        // A package with no launcher activity yields null above, while a missing package yields
        // this empty Intent.
        return new Intent();
    }
}
