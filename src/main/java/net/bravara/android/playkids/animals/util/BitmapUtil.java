/*
 * Decodes a bitmap from an app resource, a file path or an open stream, then scales it to a target
 * height while keeping its aspect ratio. BitmapStream holds one of the three sources and does the
 * raw decode. The create methods turn a dimension resource into a pixel height and pass the source
 * to createFromStream, which decodes, scales, recycles the unscaled copy and returns null on any
 * exception.
 */
package net.bravara.android.playkids.animals.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;

import net.bravara.android.playkids.animals.R;

public class BitmapUtil {

    /**
     * decodeStream tries the resource first, then the stream, then the path, so the path
     * constructor relies on the other two sources staying null.
     */
    public static class BitmapStream {
        private Resources resources;
        private int resourceId;
        private String path;
        private InputStream stream;
        public BitmapStream(String path) {
            this.path = path;
            this.resources = null;
        }
        public BitmapStream(Resources resources, int id) {
            this.path = null;
            this.resources = resources;
            this.resourceId = id;
        }
        public BitmapStream(InputStream stream) {
            this.stream = stream;
        }


        public Bitmap decodeStream(BitmapFactory.Options options) throws Exception {
            if (resources != null) {
                return BitmapFactory.decodeResource(resources, resourceId, options);
            } else if (stream != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                // The supplied stream is closed after decoding, so a stream-backed BitmapStream
                // can be decoded only once and takes over the caller's stream.
                stream.close();
                return bitmap;
            } else {
                FileInputStream stream = new FileInputStream(path);
                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                stream.close();
                return bitmap;
            }
        }
    }
    public static Bitmap createFromResource(Resources resources, int id, int heightResId) {
        return createFromStream(new BitmapStream(resources, id), resources.getDimension(heightResId));
    }

    public static Bitmap createFromPath(Resources resources, String path, int heightResId) {
        float h = resources.getDimension(heightResId);
        // Only for the base and animal heights, a file image is scaled down by a percentage read
        // from a dimension: a height of 200 px with a ratio of 80 gives 200 * 80 / 100 = 160.
        if ((R.dimen.base_height == heightResId || R.dimen.animal_height == heightResId)) {
            h = h * (float)resources.getDimensionPixelOffset(R.dimen.downloaded_animal_ratio) / 100;
        }
        return createFromStream(new BitmapStream(path), h);
    }

    public static Bitmap createFromStream(BitmapStream bitmapStream, float height) {

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = bitmapStream.decodeStream(options);
            // Width follows the decoded aspect ratio: a 400x300 image at height 150 gives 400 *
            // 150 / 300 = 200.
            int width = (int)(options.outWidth * height / options.outHeight);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, (int)height, false);
            // createScaledBitmap can return the same object when the size is unchanged, and
            // recycling it then would destroy the result.
            if (!scaled.equals(bitmap)) {
                bitmap.recycle();
            }
            return scaled;
        } catch (Exception e) {
            Log.e("BitmapUtils", "Error decoding bitmap", e);
            return null;
        }
    }

}
