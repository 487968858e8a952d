package com.dorrizo.newsongs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the status of a SHOUTcast stream from the page its server keeps at /7.html. The page's
 * body is one line: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title, the title last because it may hold commas.
 */
final class TrackInfoLoader {
    /** The page holds no status line. */
    static final int ERROR_BAD_HTML = -1;
    /** The page could not be read. */
    static final int ERROR_IO = -2;
    /** The server has no status page: it answered with an HTTP error. */
    static final int ERROR_NO_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    /** More than a status page holds. A server that sends its stream instead never ends it. */
    private static final int MAX_CHARS = 8192;
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Hears how loading a stream's status ended. */
    interface PlaylistListener {
        void onLoaded(PlaylistItem info);

        /**
         * @param location the stream's location
         * @param error one of the ERROR_ codes
         */
        void onError(String location, int error);
    }

    /** The ERROR_ code of the last load that returned null. */
    int error;

    /** Fetches and reads the status page of the stream at a location; null when it can't be had. */
    PlaylistItem load(final String location) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(location), "/7.html").openConnection();
            // A SHOUTcast server sends the page only to a client that names itself a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NO_PAGE;
                return null;
            }
            StringBuilder html = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            try {
                char[] buffer = new char[1024];
                int count;
                while (html.length() < MAX_CHARS && (count = reader.read(buffer)) != -1) {
                    html.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            PlaylistItem item = parse(html.toString());
            if (item == null) {
                error = ERROR_BAD_HTML;
            }
            return item;
        } catch (IOException e) {
            error = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reads the status line of a status page; null when the page holds none. */
    private static PlaylistItem parse(final String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            PlaylistItem item = new PlaylistItem();
            item.currentListeners = Integer.parseInt(values[0].trim());
            item.online = Integer.parseInt(values[1].trim());
            item.peakListeners = Integer.parseInt(values[2].trim());
            item.maxListeners = Integer.parseInt(values[3].trim());
            item.uniqueListeners = Integer.parseInt(values[4].trim());
            item.bitrate = Integer.parseInt(values[5].trim());
            item.streamTitle = values[6].trim();
            return item;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
