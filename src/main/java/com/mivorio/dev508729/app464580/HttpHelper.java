package com.mivorio.dev508729.app464580;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Plain HTTP GETs for downloads: open a connection that has answered with success, check its
 * content type, stream its body into a file.
 */
public final class HttpHelper {

    /**
     * Told of each chunk written: addBytes with its size, then onProgress with the body's size
     * (-1 when unknown). onProgress returning true stops the transfer.
     */
    public interface ProgressCallback {
        boolean onProgress(long fileSize);

        void addBytes(long delta);
    }

    private HttpHelper() {
    }

    /**
     * Sends the GET and waits for the answer. Never returns null: a failure, or an answer other
     * than 2xx, throws IOException with a message for the user.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP address: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            String message = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException("HTTP error " + code + (message != null ? " " + message : ""));
        }
        return connection;
    }

    /**
     * True when the answer's media type (before any ';') is one of the types, ignoring case.
     */
    public static boolean hasContentTypeIn(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        String mediaType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (type != null && mediaType.equals(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the body into a temporary file beside the target, which becomes the target when the
     * body is complete. When the callback stops the transfer or reading fails, the partial file is
     * deleted and the target is left as it was.
     */
    public static void writeToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        File tempFile = new File(file.getPath() + ".tmp");
        long fileSize = connection.getContentLength();
        boolean stopped = false;
        boolean complete = false;
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    callback.addBytes(count);
                    if (callback.onProgress(fileSize)) {
                        stopped = true;
                        break;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            complete = !stopped;
        } finally {
            connection.disconnect();
            if (!complete) {
                tempFile.delete();
            }
        }
        if (complete) {
            file.delete();
            if (!tempFile.renameTo(file)) {
                tempFile.delete();
                throw new IOException("Unable to save " + file.getPath());
            }
        }
    }
}
