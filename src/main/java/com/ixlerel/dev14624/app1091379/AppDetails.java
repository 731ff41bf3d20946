/*
 * Resolves the app's display name from the manifest label, either through its string resource id
 * or as the literal label.
 */
package com.ixlerel.dev14624.app1091379;

import android.content.Context;

public class AppDetails {

    /** The resource id of the app's label, 0 when the manifest gives a literal label. */
    public static int resolveNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        // A nonzero id is read as a string resource; 0 falls back to loading the label from the
        // application info.
        return nameId != 0 ? context.getString(nameId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
