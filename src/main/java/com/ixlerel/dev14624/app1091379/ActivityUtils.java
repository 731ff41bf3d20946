/*
 * Looks up screen names for display. A screen's name is the label the manifest gives its activity,
 * and the app's own name is used for an index outside R.array.activity_000_classes.
 */
package com.ixlerel.dev14624.app1091379;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityUtils {

    /**
     * The label of the screen at parentIndex of R.array.activity_000_classes; the app's name when
     * the index is not in the array (-1: the screen is not listed).
     */
    public static String getParentName(Context context, int parentIndex) {
        // The array holds class names relative to the package, so each entry goes through
        // getLabel.
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (parentIndex < 0 || parentIndex >= names.length) {
            return AppDetails.getName(context, AppDetails.resolveNameId(context));
        }
        return getLabel(context, names[parentIndex]);
    }

    /** The manifest label of the activity className (relative to the package), or the name itself. */
    static String getLabel(Context context, String className) {
        PackageManager pm = context.getPackageManager();
        try {
            // The class name is made absolute by prefixing the package, so "MainActivity" in
            // package p looks up component p.MainActivity.
            return pm.getActivityInfo(new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + className), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An activity the manifest does not declare shows its relative class name instead of
            // failing.
            return className;
        }
    }
}
