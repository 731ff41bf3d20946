package com.ixlerel.dev14624.app1091379;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks, so a screen keeps whichever one runs in one field and can
 * cancel it. Each task takes its own execute() argument and reports on the main thread.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
