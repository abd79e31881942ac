package com.baidu.wallet.core.download;

/**
 * A progress snapshot of one download.
 */
public class DownloadStateInfo {

    long downloadedSize;

    long totalSize = -1;

    long speed;

    /** Bytes received so far. */
    public long getDownloadedSize() {
        return downloadedSize;
    }

    /** Bytes in all, or a value &lt;= 0 when unknown. */
    public long getTotalSize() {
        return totalSize;
    }

    /** Bytes per second. */
    public long getSpeed() {
        return speed;
    }
}
