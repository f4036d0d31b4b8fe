/*
 * Runs each download request as a queued intent on the worker thread and reports every stage to
 * the requester as a local broadcast: DOWNLOADING, then PROGRESS while copying, then exactly one
 * of DOWNLOADED, CANCELLED or ERROR. onStartCommand marks cancels at once in a shared set, and
 * onHandleIntent and copy read that set, together with the destroyed flag, between reads of the
 * body. Each broadcast carries the request's identifying extras back so that a receiver can match
 * it to its request.
 */
package com.nordeto.aviciialbumtop;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one intent at a time, through a temporary file beside TO_PATH
 * that is renamed only on success. CANCEL is taken in onStartCommand on the main thread, so it
 * reaches a download that is already running; the queued CANCEL intent is then ignored.
 */
public class FileDownloader extends IntentService {
    /**
     * Both the CANCEL action and every broadcast action are built on this prefix.
     */
    private static final String PREFIX = "com.nordeto.aviciialbumtop.FileDownloader.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA = "com.nordeto.aviciialbumtop.extra.";
    /**
     * This is half a second, so PROGRESS goes out at most twice a second for a download.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 500_000_000L;

    /**
     * URIs whose downloads are to stop. A URI leaves the set when its queued CANCEL intent comes
     * up, after every download of it that was started before the cancel.
     */
    private final Set<String> cancelled =
        Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Written on the main thread in onDestroy and read by the worker in copy, so volatile makes
     * the write visible there.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is let through to super. Every intent, CANCEL included, is still queued by
        // super, so the cancel's later removal from the set follows the downloads queued before
        // it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A CANCEL intent downloads nothing, and clearing its URI here lets requests for that URI
        // queued after the cancel run normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                cancelled.remove(fromUri);
            }
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing or empty URI or path fails before any network use.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            send(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", "No URI or path"));
            return;
        }
        // A cancel that came while the request waited in the queue ends it as CANCELLED without
        // connecting.
        if (cancelled.contains(fromUri)) {
            send(intent, "CANCELLED", new Intent());
            return;
        }
        send(intent, "DOWNLOADING", new Intent());
        final File target = new File(toPath);
        // A target of /music/a.mp3 is written first as /music/a.mp3.part, so the target never
        // holds a partial file.
        final File temp = new File(target.getParentFile(), target.getName() + ".part");
        HttpURLConnection connection = null;
        String error = null;
        boolean stopped = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode is what connects and sends the request.
            final int code = connection.getResponseCode();
            final String type = contentType(connection.getContentType());
            final List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Anything but 2xx, an unfollowed redirect included, is refused.
            if (code < 200 || code >= 300) {
                error = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
            } else if (refused != null && type != null && containsIgnoreCase(refused, type)) {
                error = "Unacceptable content type " + type + ": " + fromUri;
            } else {
                stopped = copy(intent, connection, temp, fromUri);
                // The rename is tried only when the whole body was copied, and a failed rename
                // counts as an error.
                if (!stopped && !temp.renameTo(target)) {
                    error = "Unable to rename " + temp + " to " + target;
                }
            }
        } catch (IOException | RuntimeException exc) {
            error = exc.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // On a stop or an error the partial .part file is removed and the target is left as it
        // was.
        if (stopped || error != null) {
            temp.delete();
        }
        if (stopped) {
            send(intent, "CANCELLED", new Intent());
        } else if (error != null) {
            send(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", error));
        } else {
            send(intent, "DOWNLOADED", new Intent());
        }
    }

    /**
     * Copies the response body to temp, reporting progress. Returns true when stopped by a cancel
     * or onDestroy.
     */
    private boolean copy(Intent intent, HttpURLConnection connection, File temp, String fromUri)
        throws IOException {
        final File dir = temp.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
        final long total = connection.getContentLength();
        long done = 0;
        long lastReport = System.nanoTime();
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(temp)) {
            final byte[] buffer = new byte[8192];
            // The check comes before the write, so a cancel stops without writing the chunk just
            // read.
            for (int n; (n = in.read(buffer)) >= 0; ) {
                if (destroyed || cancelled.contains(fromUri)) {
                    return true;
                }
                out.write(buffer, 0, n);
                done += n;
                final long now = System.nanoTime();
                // The first report waits half a second from the start, so a download that finishes
                // sooner sends no PROGRESS at all.
                if (now - lastReport >= PROGRESS_INTERVAL_NANOS) {
                    lastReport = now;
                    send(intent, "PROGRESS", new Intent()
                        .putExtra(EXTRA + "PROGRESS_BYTES", done)
                        .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
        }
        // A cancel that arrives during the last read still stops the download, so no rename
        // follows.
        return destroyed || cancelled.contains(fromUri);
    }

    /**
     * The media type without parameters, in lower case, or null.
     */
    static String contentType(String header) {
        if (header == null) {
            return null;
        }
        // For example, "Audio/MPEG ; charset=x" becomes "audio/mpeg".
        final int semicolon = header.indexOf(';');
        return (semicolon >= 0 ? header.substring(0, semicolon) : header).trim()
            .toLowerCase(Locale.ROOT);
    }

    private static boolean containsIgnoreCase(List<String> types, String type) {
        for (String refused : types) {
            // Refused entries are trimmed before comparing and null entries are skipped, while
            // type has already been trimmed and lowercased by contentType.
            if (refused != null && type.equalsIgnoreCase(refused.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends broadcast.<result> with the given extras plus the request's FROM_URI, TO_PATH,
     * AUDIO_CACHE_FILENAME, AUTOPLAY and, when given, AUTOPLAY_INTENT.
     */
    private void send(Intent request, String result, Intent broadcast) {
        // For example, the result ERROR gives the action
        // com.nordeto.aviciialbumtop.FileDownloader.broadcast.ERROR.
        broadcast.setAction(PREFIX + "broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
            request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // AUTOPLAY is false in the broadcast when the request lacked it.
        broadcast.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // AUTOPLAY_INTENT is copied only when the request had it, so the broadcast does not carry
        // a null entry for it.
        if (request.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT",
                request.<Parcelable>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        // Only receivers registered with LocalBroadcastManager in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
