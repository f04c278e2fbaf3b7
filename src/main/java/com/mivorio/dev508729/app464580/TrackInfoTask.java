package com.mivorio.dev508729.app464580;

import android.os.AsyncTask;

/**
 * A background lookup of a track's info for the track-info dialog: the Shoutcast status of a live
 * stream, or the tags of a file. The screens keep the running one so they can cancel it.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Integer, Object> {
}
