package com.mivorio.dev508729.app464580;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * ThreadLocal keeps a separate value per thread; unset threads read null.
     */
    private final ThreadLocal<Boolean> batchMode = new ThreadLocal<Boolean>();
}
