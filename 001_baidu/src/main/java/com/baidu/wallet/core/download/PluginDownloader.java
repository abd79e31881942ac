/*
 * Downloads files over HTTP into the external Download directory, with one worker thread for each
 * enqueued id. Task state lives in the tasks map and listeners in a second map keyed by id, and
 * both are guarded by the instance lock. enqueue creates a task and starts transfer, which updates
 * status, size and speed and calls notifyListeners. notifyListeners posts a snapshot to the main
 * looper. query copies a task's state out, and remove cancels through a volatile flag that the
 * worker checks between reads.
 */
package com.baidu.wallet.core.download;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.wallet.core.utils.LogUtil;
import com.baidu.wallet.core.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads plugin files to &lt;external storage&gt;/Download/&lt;name&gt;.apk over HTTP on a worker
 * thread and reports progress (2) and the end (8 or 16) to the listeners of the download id, on
 * the main thread. Ids start at 1; -1 means the download could not be started.
 */
public class PluginDownloader {

    private static final String TAG = PluginDownloader.class.getSimpleName();

    /** Progress is reported after every block of this many bytes. */
    private static final int REPORT_STEP = 64 * 1024;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static PluginDownloader instance;

    /** Told about every status or progress change of the download it is registered for. */
    public interface DownloadListener {
        void onStatusChanged(DownloadInfo info);
    }

    private Context context;

    /**
     * Bound to the main looper, so listeners run on the UI thread whichever worker reports.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Entries stay after a download ends, so query still answers for finished ids until remove is
     * called.
     */
    private final HashMap<Long, DownloadTask> tasks = new HashMap<Long, DownloadTask>();

    /**
     * Separate from tasks, so a listener can be registered for any id; entries go away in remove
     * and when unregister empties a list.
     */
    private final HashMap<Long, List<DownloadListener>> listeners = new HashMap<Long, List<DownloadListener>>();

    /**
     * Incremented only under the lock in enqueue; starting at 1 keeps the -1 error value apart
     * from real ids.
     */
    private long nextId = 1;

    private PluginDownloader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PluginDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new PluginDownloader(context);
        } else {
            // Keeps the application context of the latest caller.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Starts downloading url as &lt;name&gt;.apk. The flags are (show notification, background,
     * Wi-Fi only); a Wi-Fi-only download without Wi-Fi stays paused (4).
     */
    public long enqueue(String name, String url, boolean showNotification, boolean background, boolean wifiOnly) {
        // Rejects the request before any id is used or any task is created.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url)) {
            return -1;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists() && !dir.mkdirs()) {
            return -1;
        }
        final DownloadTask task;
        synchronized (this) {
            // The file is named name + ".apk", so two downloads with the same name write to the
            // same file.
            task = new DownloadTask(nextId++, name, url, new File(dir, name + ".apk"), wifiOnly);
            tasks.put(task.downloadId, task);
        }
        // Wi-Fi is checked only once; a paused task gets no worker thread here and keeps status 4.
        if (wifiOnly && !NetworkUtils.isWifiNetworkAvailable(context)) {
            task.status = DownloadManager.STATUS_PAUSED;
            notifyListeners(task);
            return task.downloadId;
        }
        // Set before the thread starts, so a query made before the first response sees 1.
        task.status = DownloadManager.STATUS_PENDING;
        new Thread(new Runnable() {

            @Override
            public void run() {
                transfer(task);
            }
        }, "PluginDownloader-" + task.downloadId).start();
        return task.downloadId;
    }

    private void transfer(DownloadTask task) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(task.url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any code other than 200 is thrown as an IOException, so it ends in the failure
            // branch with status 16.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + task.url);
            }
            synchronized (this) {
                // getContentLength gives -1 when the length is unknown, which matches the "<= 0
                // unknown" rule of DownloadStateInfo.
                task.totalSize = conn.getContentLength();
                task.status = DownloadManager.STATUS_RUNNING;
            }
            notifyListeners(task);
            in = conn.getInputStream();
            out = new FileOutputStream(task.file);
            byte[] buffer = new byte[8192];
            long start = System.currentTimeMillis();
            long reported = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked before each write. Returning here skips the success report, and the
                // finally block deletes the partial file because the status is not 8.
                if (task.cancelled) {
                    return;
                }
                out.write(buffer, 0, n);
                synchronized (this) {
                    task.downloadedSize += n;
                    // Elapsed time is at least 1 ms, so the division never divides by zero; e.g.
                    // 131072 bytes after 500 ms gives 262144 bytes/s.
                    long elapsed = Math.max(1, System.currentTimeMillis() - start);
                    task.speed = task.downloadedSize * 1000 / elapsed;
                }
                // Reports whenever 64 KB or more has arrived since the last report; with full 8 KB
                // reads that happens at 65536, 131072 and so on.
                if (task.downloadedSize - reported >= REPORT_STEP) {
                    reported = task.downloadedSize;
                    notifyListeners(task);
                }
            }
            // Closed before status 8 is set, so the file is complete when listeners see success;
            // the null keeps finally from closing it again.
            out.close();
            out = null;
            if (!task.cancelled) {
                synchronized (this) {
                    task.status = DownloadManager.STATUS_SUCCESSFUL;
                }
                notifyListeners(task);
            }
        } catch (IOException e) {
            LogUtil.d(TAG, "download failed: " + e.getMessage());
            // The partial file is closed and deleted; a cancelled task stays silent because its
            // listeners were already dropped by remove.
            closeQuietly(out);
            out = null;
            task.file.delete();
            if (!task.cancelled) {
                synchronized (this) {
                    task.status = DownloadManager.STATUS_FAILED;
                }
                notifyListeners(task);
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
            // Covers the cancelled return from the loop: the file is kept only if it had
            // completed.
            if (task.cancelled && task.status != DownloadManager.STATUS_SUCCESSFUL) {
                task.file.delete();
            }
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** Hands a copy of the task's state to its listeners on the main thread. */
    private void notifyListeners(DownloadTask task) {
        // The copy is taken on the caller's thread, so listeners see the state at this moment and
        // not the worker's later writes.
        final DownloadTask snapshot = task.snapshot();
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // Listeners are looked up when the runnable runs, so one registered on the main
                // thread right after enqueue still gets the first report. The list is copied so a
                // listener can unregister inside its callback.
                List<DownloadListener> current;
                synchronized (PluginDownloader.this) {
                    List<DownloadListener> list = listeners.get(snapshot.downloadId);
                    if (list == null) {
                        return;
                    }
                    current = new ArrayList<DownloadListener>(list);
                }
                for (DownloadListener l : current) {
                    l.onStatusChanged(snapshot);
                }
            }
        });
    }

    /** Fills status, sizes and speed of info's id; an unknown id leaves status 0. */
    public synchronized void query(DownloadInfo info) {
        // An unknown id leaves info unchanged.
        DownloadTask task = tasks.get(info.downloadId);
        if (task != null) {
            info.copyStateFrom(task);
        }
    }

    /** Cancels the download, deletes its unfinished file and forgets the id. */
    public void remove(long id) {
        DownloadTask task;
        synchronized (this) {
            // Dropping the listeners under the lock makes every notification posted afterwards
            // find no list and return.
            task = tasks.remove(id);
            listeners.remove(id);
        }
        if (task != null) {
            // The worker sees this only between reads, so a blocked read lasts until data arrives
            // or the 30 s timeout.
            task.cancelled = true;
            if (task.status != DownloadManager.STATUS_SUCCESSFUL) {
                task.file.delete();
            }
        }
    }

    /**
     * A duplicate (by equals) is ignored; ids need not exist yet.
     */
    public synchronized void registerListener(Context context, long id, DownloadListener listener) {
        List<DownloadListener> list = listeners.get(id);
        if (list == null) {
            list = new ArrayList<DownloadListener>();
            listeners.put(id, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void unregisterListener(Context context, long id, DownloadListener listener) {
        List<DownloadListener> list = listeners.get(id);
        if (list != null) {
            list.remove(listener);
            if (list.isEmpty()) {
                listeners.remove(id);
            }
        }
    }
}
