/*
 * Loads pictures over HTTP into an ImageView. setImageUrl records the wanted URL in mUrl and shows
 * a cached bitmap at once if there is one; otherwise it hands the download to a shared two-thread
 * pool. The worker decodes the response, stores the bitmap in the shared LruCache and posts back
 * to the main thread. There the bitmap is shown only if mUrl still equals the URL it was fetched
 * for. setImageResource clears mUrl, so a download still in flight is cached but not shown.
 */
package com.baidu.wallet.base.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import com.baidu.wallet.core.utils.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a picture from a URL. The download runs off the UI thread; decoded pictures are kept in a
 * small process-wide cache, and a late answer is dropped when the view wants another URL by now.
 */
public class NetImageView extends ImageView {

    private static final String TAG = "NetImageView";

    /**
     * The limit is counted in bytes because sizeOf returns each bitmap's byte count. For example,
     * a 512x512 ARGB_8888 bitmap takes 1 MiB, so four of them fill the cache, and the least
     * recently used one is evicted first.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Shared by every instance, so at most two downloads run at once and further requests wait in
     * the queue.
     */
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);

    /**
     * Results are posted through this handler because the view may only be changed on the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String mUrl;

    public NetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the picture at url; an empty url or a failed download leaves the current image.
     */
    public void setImageUrl(final String url) {
        // mUrl is set before either early return, so a slower download for an older URL fails the
        // equality check when it comes back.
        mUrl = url;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            setImageBitmap(cached);
            return;
        }
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap == null) {
                    return;
                }
                // LruCache is thread-safe, so the worker thread stores into it directly. A bitmap
                // that arrives too late to be shown still serves the next request for that URL.
                CACHE.put(url, bitmap);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view that has since been given another URL, or cleared by
                        // setImageResource, ignores this bitmap.
                        if (url.equals(mUrl)) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** A resource replaces any pending download. */
    @Override
    public void setImageResource(int resId) {
        mUrl = null;
        super.setImageResource(resId);
    }

    private static Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // A ten-second limit on connecting and on each read keeps a stalled server from
            // holding one of the two pool threads indefinitely.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200 counts as a failure and leaves the current image in place.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, and the caller treats that
                // like a failed download.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Every exception, such as a malformed URL, a timeout or an I/O error, is logged and
            // becomes null, so nothing escapes into the pool thread.
            LogUtil.d(TAG, "download failed: " + url + " " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
