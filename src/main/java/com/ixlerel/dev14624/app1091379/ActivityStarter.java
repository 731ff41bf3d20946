/*
 * Holds an activity and an intent and starts the intent from that activity when run, so the start
 * can be handed to code that runs it later.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run, e.g. after an ad. */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
