/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean flag.
 */
package com.ixlerel.dev14624.app1091379;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();
}
