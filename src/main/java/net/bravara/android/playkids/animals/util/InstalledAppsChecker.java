/*
 * Checks whether a package is on the device by asking PackageManager for its info;
 * NameNotFoundException means it is not installed.
 */
package net.bravara.android.playkids.animals.util;

import android.content.pm.PackageManager;

public class InstalledAppsChecker {

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
