package com.brivitor.trmpclient.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Постеры для списков: из памяти, из файла в FileUtils.getPostersDir, иначе загрузка
 * в фоне (с учётом настроек set_get_images / set_images_by_wifi); когда картинка пришла,
 * в главном потоке вызывается notify runnable.
 */
public class ImageCache {

    private static final LruCache<String, Bitmap> sMemory =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "ImageCache");
        t.setDaemon(true);
        return t;
    });
    private static final int THUMB_WIDTH = 160;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<String> mLoading = Collections.synchronizedSet(new HashSet<>());
    private Runnable mNotify;
    private boolean mThumbs = false;
    private volatile boolean mDestroyed = false;

    public ImageCache(Context context) {
        mContext = context.getApplicationContext();
    }

    public ImageCache(Context context, Runnable notify) {
        this(context);
        mNotify = notify;
    }

    public void setNotifyRunnable(Runnable notify) {
        mNotify = notify;
    }

    /** уменьшенные копии (не шире THUMB_WIDTH) */
    public void setThumbsEnable(boolean enable) {
        mThumbs = enable;
    }

    public boolean isCanShowImages() {
        return Sets.getBoolean("set_get_images", true) && Flavors.isImagesAllow();
    }

    private boolean isCanDownload() {
        return !Sets.getBoolean("set_images_by_wifi", false) || !Utils.isConnectedMobile(mContext);
    }

    public Drawable getDrawable(String url) {
        return getDrawable(url, false);
    }

    /**
     * @param onlyMemory true во время прокрутки: только уже загруженные в память, без загрузки
     */
    public Drawable getDrawable(String url, boolean onlyMemory) {
        if (url == null || url.isEmpty() || !isCanShowImages())
            return null;
        final String fullUrl = url.contains("://") ? url
                : url.startsWith("//") ? "https:" + url
                : Parser.host() + (url.startsWith("/") ? "" : "/") + url;
        final String key = (mThumbs ? "t_" : "") + fullUrl;

        Bitmap bitmap = sMemory.get(key);
        if (bitmap != null)
            return new BitmapDrawable(mContext.getResources(), bitmap);
        if (onlyMemory || mDestroyed || !mLoading.add(key))
            return null;

        sExecutor.execute(() -> {
            try {
                File file = new File(FileUtils.getPostersDir(mContext), Utils.getStringMD5(fullUrl));
                if (!file.exists() && (!isCanDownload() || !FileUtils.downloadBitmapToFile(fullUrl, file))) {
                    file.delete();
                    return;
                }
                Bitmap b = decode(file);
                if (b == null) {
                    file.delete();
                    return;
                }
                sMemory.put(key, b);
                if (!mDestroyed && mNotify != null)
                    mHandler.post(() -> {
                        if (!mDestroyed && mNotify != null) mNotify.run();
                    });
            } finally {
                mLoading.remove(key);
            }
        });
        return null;
    }

    private Bitmap decode(File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (mThumbs) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            opts.inJustDecodeBounds = false;
            int sample = 1;
            while (opts.outWidth / (sample * 2) >= THUMB_WIDTH)
                sample *= 2;
            opts.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }

    public void destroy() {
        mDestroyed = true;
        mNotify = null;
    }
}
