package com.baidu.wallet.core.download;

import android.content.Context;

import java.util.HashMap;

/**
 * The plugin downloader under the name the silent-download handler uses. It adapts its listener
 * type and keeps one adapter per listener so that unregister finds it.
 */
public class BDLoader {

    private static BDLoader instance;

    /** Told about every status or progress change of the download it is registered for. */
    public interface DownloadListener {
        void onStatusChanged(DownloadTask task);
    }

    private Context context;

    private final HashMap<DownloadListener, PluginDownloader.DownloadListener> adapters =
            new HashMap<DownloadListener, PluginDownloader.DownloadListener>();

    private BDLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BDLoader getInstance(Context context) {
        if (instance == null) {
            instance = new BDLoader(context);
        } else {
            // Keeps the application context of the latest caller.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /** Same as PluginDownloader.enqueue. */
    public long download(String name, String url, boolean showNotification, boolean background, boolean wifiOnly) {
        return PluginDownloader.getInstance(context).enqueue(name, url, showNotification, background, wifiOnly);
    }

    public void remove(long id) {
        PluginDownloader.getInstance(context).remove(id);
    }

    public synchronized void registerListener(Context ctx, long id, final DownloadListener listener) {
        PluginDownloader.DownloadListener adapter = adapters.get(listener);
        if (adapter == null) {
            adapter = new PluginDownloader.DownloadListener() {

                @Override
                public void onStatusChanged(DownloadInfo info) {
                    listener.onStatusChanged((DownloadTask) info);
                }
            };
            adapters.put(listener, adapter);
        }
        PluginDownloader.getInstance(context).registerListener(ctx, id, adapter);
    }

    public synchronized void unregisterListener(Context ctx, long id, DownloadListener listener) {
        PluginDownloader.DownloadListener adapter = adapters.get(listener);
        if (adapter != null) {
            PluginDownloader.getInstance(context).unregisterListener(ctx, id, adapter);
        }
    }
}
