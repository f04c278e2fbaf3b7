package com.mivorio.dev508729.app464580;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Tables of the videos provider: the feeds (channels) a screen shows and the videos fetched for
 * them.
 */
public final class VideoContract {
    public static final String AUTHORITY = "com.mivorio.dev508729.app464580.videos";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private VideoContract() {
    }

    /**
     * One row per feed URL; its _id is the channel id the service and the videos use.
     */
    public static final class Channels implements BaseColumns {
        public static final String TABLE = "channels";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE);
        public static final String URL = "url";

        private Channels() {
        }
    }

    /**
     * One row per video of a channel, unique by (channel_id, video_id).
     */
    public static final class Videos implements BaseColumns {
        public static final String TABLE = "videos";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE);
        public static final String CHANNEL_ID = "channel_id";
        public static final String VIDEO_ID = "video_id";
        public static final String TITLE = "title";
        /** ISO-8601 text as the API gives it, so it sorts as text. */
        public static final String PUBLISHED = "published";
        /** {@link DateFormatter#currentDate()} of the run that last wrote the row. */
        public static final String LAST_UPDATE = "last_update";

        private Videos() {
        }
    }
}
