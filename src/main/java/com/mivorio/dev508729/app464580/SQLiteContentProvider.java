/*
 * Base for content providers whose subclass supplies a SQLiteOpenHelper and does the actual work
 * in the InTransaction methods. This class wraps each insert, update and delete in its own
 * transaction and notifies observers of the URI once the transaction commits. bulkInsert runs all
 * rows in a single transaction with a per-thread batch flag set. While that flag is set, a nested
 * insert, update or delete on the same thread joins the open transaction instead of opening its
 * own and notifying.
 */
package com.mivorio.dev508729.app464580;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Kept per thread, so a bulkInsert on one thread does not change how calls on other threads
     * behave; null and FALSE both mean not in a batch.
     */
    private final ThreadLocal<Boolean> batchMode = new ThreadLocal<Boolean>();
    private SQLiteOpenHelper openHelper;

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Valid only after onCreate has set openHelper.
     */
    protected SQLiteDatabase getDatabase() {
        return openHelper.getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        openHelper = getDatabaseHelper(getContext());
        return true;
    }

    private boolean inBatch() {
        return Boolean.TRUE.equals(batchMode.get());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (inBatch()) {
            return insertInTransaction(uri, values);
        }
        SQLiteDatabase db = getDatabase();
        Uri result;
        db.beginTransaction();
        try {
            result = insertInTransaction(uri, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notification happens after endTransaction. It is skipped if the subclass throws, because
        // the exception leaves the try before setTransactionSuccessful and the transaction rolls
        // back.
        notifyChange(uri);
        return result;
    }

    /**
     * Inserts every row in one transaction and notifies once.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = getDatabase();
        batchMode.set(Boolean.TRUE);
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                insertInTransaction(uri, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Cleared in finally, so a failed insert does not leave this thread in batch mode.
            batchMode.set(Boolean.FALSE);
        }
        notifyChange(uri);
        // Returns the number of rows given, not a count from the inserts. An empty array still
        // commits and notifies, and returns 0.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (inBatch()) {
            return updateInTransaction(uri, values, selection, selectionArgs);
        }
        SQLiteDatabase db = getDatabase();
        int count;
        db.beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (inBatch()) {
            return deleteInTransaction(uri, selection, selectionArgs);
        }
        SQLiteDatabase db = getDatabase();
        int count;
        db.beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return count;
    }
}
