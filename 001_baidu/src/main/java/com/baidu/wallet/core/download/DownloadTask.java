package com.baidu.wallet.core.download;

import java.io.File;

/**
 * The engine's record of one download: where it comes from and where it lands, with its state.
 */
public class DownloadTask extends DownloadInfo {

    final String name;

    final String url;

    final File file;

    final boolean wifiOnly;

    volatile boolean cancelled;

    DownloadTask(long downloadId, String name, String url, File file, boolean wifiOnly) {
        super(downloadId);
        this.name = name;
        this.url = url;
        this.file = file;
        this.wifiOnly = wifiOnly;
    }

    /** A copy of the current state, handed to listeners. */
    DownloadTask snapshot() {
        DownloadTask copy = new DownloadTask(downloadId, name, url, file, wifiOnly);
        copy.copyStateFrom(this);
        return copy;
    }
}
