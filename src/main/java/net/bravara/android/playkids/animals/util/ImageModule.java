/*
 * Loads a banner image from a URL into an ImageView and keeps a JPEG copy in a banners folder
 * under the external cache directory, named by the MD5 of the URL. The file path is worked out on
 * the calling thread. The read or download runs in an AsyncTask, and the result is applied to the
 * view and reported to the callback on the main thread.
 */
package net.bravara.android.playkids.animals.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageModule {

    private static final String TAG = "ImageModule";

    public static void loadImage(final String url, final ImageView promoImage, final LoadFinishedCallback callback) {

        String folderPath = promoImage.getContext().getExternalCacheDir()+"/banners/";
        File dir = new File(folderPath);
        dir.mkdirs();

        final String fileName = getCacheFilePath(folderPath, url);
        Log.d(TAG, "loadImage: "+url+" to "+fileName);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    Bitmap bitmap;
                    // A cached file is decoded as it is, while a fresh download is first scaled to
                    // a height of 991 pixels and then saved, so later loads reuse the scaled copy.
                    if (isInCache(fileName)) {
                        bitmap = BitmapFactory.decodeFile(fileName);
                    } else {
                        URL aURL = new URL(url);
                        InputStream stream = (InputStream) aURL.getContent();
                        bitmap = BitmapUtil.createFromStream(
                                new BitmapUtil.BitmapStream(stream),
                                991.0F);
                        // If decoding yields null, the save step only logs its error, and null is
                        // returned and reported below as a failure.
                        saveImageToCache(fileName, bitmap);
                    }
                    return bitmap;
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // The callback gets false for any failure, including an exception caught in
                // doInBackground.
                if (bitmap!=null) {
                    promoImage.setImageBitmap(bitmap);
                    promoImage.invalidate();
                    callback.onLoadFinished(true);
                } else {
                    callback.onLoadFinished(false);
                }
            }
        }.execute();
    }

    private static void saveImageToCache(String fileName, Bitmap bitmap) {
        // Save it to local file
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            // Save errors are only logged, so a failed save just means the next load downloads the
            // image again.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            Log.d(TAG, "saveImageToCache: saved "+bitmap+" to "+fileName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String getCacheFilePath(String folderPath, String url) {
        String cacheKey = MD5Helper.MD5(url);

        String fileName = folderPath+"/"+cacheKey;

        Log.d(TAG, "getCacheFilePath: "+fileName);
        return fileName;
    }

    private static boolean isInCache(String fileName) {
        // File.length returns 0 for a missing file, so missing and zero-byte files both count as
        // not cached and are downloaded again.
        long fileSize = new File(fileName).length();
        Log.d(TAG, "isInCache: "+fileName+" "+fileSize);
        return (fileSize>0);
    }

    public interface LoadFinishedCallback {
        void onLoadFinished(boolean success);
    }
}
