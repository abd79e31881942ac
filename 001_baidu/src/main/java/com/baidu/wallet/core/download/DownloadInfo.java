package com.baidu.wallet.core.download;

/**
 * The state of one download id. Status codes are those of android.app.DownloadManager: 1 pending,
 * 2 running, 4 paused, 8 successful, 16 failed; 0 for an unknown id.
 */
public class DownloadInfo extends DownloadStateInfo {

    final long downloadId;

    int status;

    public DownloadInfo(long downloadId) {
        this.downloadId = downloadId;
    }

    public int getStatus() {
        return status;
    }

    void copyStateFrom(DownloadInfo other) {
        status = other.status;
        downloadedSize = other.downloadedSize;
        totalSize = other.totalSize;
        speed = other.speed;
    }
}
