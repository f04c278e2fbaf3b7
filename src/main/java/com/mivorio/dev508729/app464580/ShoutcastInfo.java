package com.mivorio.dev508729.app464580;

/**
 * The figures of a Shoutcast server's status page (/7.html), which holds one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title, separated by commas (the title may hold commas of its own).
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Not 0 while the source is on the air. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no figures" value; callers compare with it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing; "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The figures of a status page, or null when the page isn't one. The tags are dropped and
     * the text split into at most seven fields, so the title keeps its commas.
     */
    static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
