package com.mivorio.dev508729.app464580;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's Shoutcast server for its status page (/7.html) and hands the figures to
 * the listener on the main thread. Executed with the stream URL, e.g. http://host:8000/;stream.mp3.
 * On failure the listener gets onError with the URL as it was given, then onInfoReceived(null).
 */
public class ShoutcastFetchTask extends TrackInfoTask {
    /** The server answered, but with something other than a status page. */
    public static final int ERROR_BAD_HTML = -1;
    /** The server could not be reached or stopped answering; worth asking again later. */
    public static final int ERROR_NETWORK = -2;
    /** The server answered with an HTTP error, or the URL is not an http one. */
    public static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MS = 10000;
    // A server that streams audio in place of the page is read no further than this.
    private static final int MAX_PAGE_BYTES = 4096;

    public interface Listener {
        /** The figures, or null when they could not be had. */
        void onInfoReceived(ShoutcastInfo info);

        default void onError(String url, int code) {
        }
    }

    private final Listener listener;
    private String url;
    private int errorCode;

    public ShoutcastFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            String protocol = streamUrl.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                errorCode = ERROR_HTTP;
                return null;
            }
            URL statusUrl = new URL(protocol, streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers give the page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            ShoutcastInfo info = ShoutcastInfo.parse(readPage(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_BAD_HTML;
            }
            return info;
        } catch (MalformedURLException e) {
            errorCode = ERROR_HTTP;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(InputStream in) throws IOException {
        byte[] page = new byte[MAX_PAGE_BYTES];
        int length = 0;
        try {
            int n;
            while (length < page.length && (n = in.read(page, length, page.length - length)) > 0) {
                length += n;
            }
        } finally {
            in.close();
        }
        return new String(page, 0, length, StandardCharsets.UTF_8);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            listener.onError(url, errorCode);
        }
        listener.onInfoReceived((ShoutcastInfo) result);
    }
}
