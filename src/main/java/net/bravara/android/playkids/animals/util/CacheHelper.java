/*
 * Keeps one shared disc cache in the app's cache directory and stores, reads and deletes named
 * entries as files in it. get returns an open stream that the caller must close, while put reads
 * and closes the stream it is given. Both turn failures into FileNotExpecifiedException.
 */
package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.bravara.android.playkids.animals.exceptions.FileNotExpecifiedException;

public class CacheHelper {

    private UnlimitedDiscCache discCache;

    static CacheHelper instance;

    /**
     * The directory is created if it is missing, so the disc cache has somewhere to write.
     */
    private CacheHelper(Context context) {
        File cacheDir = StorageUtils.getCacheDirectory(context);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        discCache = new UnlimitedDiscCache(cacheDir);
    }

    /**
     * The instance is created on the first call, and later calls return it and ignore their
     * context.
     */
    public static CacheHelper getInstance(Context context) {
        if (instance==null){
            instance = new CacheHelper(context);
        }
        return instance;
    }

    public boolean cointains(String name) {
        return discCache.get(name).exists();
    }

    /**
     * Returns null rather than throwing when no file exists for the name.
     */
    public InputStream get(String name) {
        Log.d("CacheHelper", "get: " + name);
        InputStream result = null;
        try {
            File file = discCache.get(name);
            if (file.exists()) {
                result = new FileInputStream(file);
            }
            Log.d("CacheHelper", "get: " + name + ":" + result+ "-" + file.getAbsolutePath() + " OK");
            return result;
        } catch (Exception e) {
            IoUtils.closeSilently(result);
            throw new FileNotExpecifiedException();
        }
    }

    public void put(String name, InputStream inputStream) {
        Log.d("CacheHelper", "put: " + name + ":" + inputStream);
        File file = null;
        OutputStream stream = null;
        try {
            // Removing first deletes any earlier file and clears its cache entry before the new
            // content is written.
            this.remove(name);
            file = discCache.get(name);
            stream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int bufferSize;
            while ( (bufferSize = inputStream.read(buffer)) != -1) {
                stream.write(buffer, 0, bufferSize);
            }
            // The entry is registered only after the whole input stream has been copied to the
            // file.
            discCache.put(name, file);
            Log.d("CacheHelper", "put: " + name + ":" + file.getAbsolutePath() + " OK");
        } catch (Exception e) {
            throw new FileNotExpecifiedException();
        } finally {
            IoUtils.closeSilently(stream);
            IoUtils.closeSilently(inputStream);
        }
    }

    public void remove(String name) {
        discCache.get(name).delete();
        Log.d("CacheHelper", "remove: " + name + ":" + null);
        discCache.put(name, null);
    }

    /**
     * Returns the file location for the name whether or not the file exists yet.
     */
    public File getFile(String fileName) {
        return discCache.get(fileName);
    }
}
