/*
 * Serves the channels and videos tables through two directory URIs. table(uri) maps each URI to
 * its table name, and query, insert, update, delete and getType all go through it, so any other
 * URI throws IllegalArgumentException, including one with an id appended. The open helper creates
 * both tables on first use. Inserts into videos first try an update keyed on channel and video id,
 * so a refetched video keeps its row. Query cursors are set to watch the URI they were read from.
 */
package com.mivorio.dev508729.app464580;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the YouTube screens' channels and videos (see {@link VideoContract}).
 */
public class VideoProvider extends SQLiteContentProvider {
    private static final int VIDEOS = 1;
    private static final int CHANNELS = 2;
    /**
     * Only the bare table paths are registered, with no id pattern, so a URI such as .../videos/5
     * gets NO_MATCH.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(VideoContract.AUTHORITY, VideoContract.Videos.TABLE, VIDEOS);
        MATCHER.addURI(VideoContract.AUTHORITY, VideoContract.Channels.TABLE, CHANNELS);
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "videos.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Because url is UNIQUE, a second insert of the same feed URL fails in insertOrThrow,
            // so a URL has to be looked up before it is inserted.
            db.execSQL("CREATE TABLE " + VideoContract.Channels.TABLE + " ("
                    + VideoContract.Channels._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + VideoContract.Channels.URL + " TEXT NOT NULL UNIQUE)");
            // The composite UNIQUE is what the update-first insert relies on to keep one row per
            // video of a channel; channel_id itself carries no foreign key.
            db.execSQL("CREATE TABLE " + VideoContract.Videos.TABLE + " ("
                    + VideoContract.Videos._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + VideoContract.Videos.CHANNEL_ID + " INTEGER NOT NULL, "
                    + VideoContract.Videos.VIDEO_ID + " TEXT NOT NULL, "
                    + VideoContract.Videos.TITLE + " TEXT, "
                    + VideoContract.Videos.PUBLISHED + " TEXT, "
                    + VideoContract.Videos.LAST_UPDATE + " TEXT, "
                    + "UNIQUE (" + VideoContract.Videos.CHANNEL_ID + ", " + VideoContract.Videos.VIDEO_ID + "))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case VIDEOS:
                return VideoContract.Videos.TABLE;
            case CHANNELS:
                return VideoContract.Channels.TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        return new DatabaseHelper(context);
    }

    /**
     * A video already stored for the channel is updated in place, so its _id stays.
     */
    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDatabase();
        String table = table(uri);
        if (table.equals(VideoContract.Videos.TABLE)) {
            // getAsString turns a Long channel id into text. Channel 3 with video abc gives the
            // arguments "3" and "abc", and a match updates that row and returns the plain videos
            // URI without an id.
            String[] key = {values.getAsString(VideoContract.Videos.CHANNEL_ID), values.getAsString(VideoContract.Videos.VIDEO_ID)};
            if (db.update(table, values, VideoContract.Videos.CHANNEL_ID + "=? AND " + VideoContract.Videos.VIDEO_ID + "=?", key) > 0) {
                return uri;
            }
        }
        // Channels, and videos not yet stored, get a new row and a URI ending in its _id, which
        // YouTubeFeedSource.getChannelId parses.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        return getDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = getDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + VideoContract.AUTHORITY + "." + table(uri);
    }
}
