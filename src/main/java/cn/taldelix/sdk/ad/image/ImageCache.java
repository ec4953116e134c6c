package cn.taldelix.sdk.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import cn.taldelix.sdk.ad.ui.AdViewBuilder;

/**
 * Volley image cache kept in memory (an LruCache sized in bytes) and, when a disk cache is
 * given, on disk as PNG. Disk I/O errors are swallowed: the image is then simply not cached.
 */
public class ImageCache implements ImageLoader.ImageCache {

    private static final String DISK_DIR = "ad_images";
    private static final int APP_VERSION = 1;
    private static final long DISK_SIZE = 10L * 1024 * 1024;

    private final LruCache<String, Bitmap> memoryCache;
    private final DiskLruCache diskCache;

    /**
     * @param diskCache the disk cache to use, or null for a memory-only cache
     */
    public ImageCache(DiskLruCache diskCache) {
        this.diskCache = diskCache;
        long maxBytes = Runtime.getRuntime().maxMemory() / 8;
        memoryCache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, maxBytes)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Opens the 10 MB disk cache in the {@code ad_images} folder of the context's cache dir.
     *
     * @return the cache, or null when it cannot be opened
     */
    public static DiskLruCache openDiskCache(Context context) {
        try {
            File dir = new File(context.getCacheDir(), DISK_DIR);
            return DiskLruCache.open(dir, APP_VERSION, 1, DISK_SIZE);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null || diskCache == null) {
            return bitmap;
        }
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(diskKey(url));
            if (snapshot != null) {
                InputStream in = snapshot.getInputStream(0);
                bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    memoryCache.put(url, bitmap);
                }
            }
        } catch (IOException | IllegalStateException e) {
            bitmap = null;
        } finally {
            AdViewBuilder.closeQuietly(snapshot);
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        memoryCache.put(url, bitmap);
        if (diskCache == null) {
            return;
        }
        DiskLruCache.Editor editor = null;
        OutputStream out = null;
        try {
            editor = diskCache.edit(diskKey(url));
            if (editor == null) {
                // another write of the same key is in progress
                return;
            }
            out = editor.newOutputStream(0);
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            AdViewBuilder.closeQuietly(out);
            out = null;
            if (written) {
                editor.commit();
                diskCache.flush();
            } else {
                editor.abort();
            }
            editor = null;
        } catch (IOException | IllegalStateException e) {
            // not cached on disk
        } finally {
            AdViewBuilder.closeQuietly(out);
            if (editor != null) {
                editor.abortUnlessCommitted();
            }
        }
    }

    /**
     * Hex MD5 of the Volley key, which fits DiskLruCache's {@code [a-z0-9_-]{1,120}} key rule.
     */
    private static String diskKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
