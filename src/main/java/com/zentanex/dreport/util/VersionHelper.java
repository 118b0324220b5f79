/*
 * Returns the app's version code, asking the package manager once and caching the value in a
 * static field.
 */
package com.zentanex.dreport.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

public class VersionHelper {
    private static int versionCode;

    public static int getVersionCode(Context context) {

        try {
            // Zero also means "not loaded yet", so a lookup that failed and returned 0 is tried
            // again on the next call.
            if (versionCode == 0) {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = pInfo.versionCode;
            }
            return versionCode;
        } catch (Exception e) {
            Log.e("DRUDGE", e.getMessage(), e);
            return 0;
        }
    }
}
