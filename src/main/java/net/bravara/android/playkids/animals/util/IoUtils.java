package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Various input/output stream operations.
 *
 */
public final class IoUtils {

	private static final int BUFFER_SIZE = 8 * 1024;

	private IoUtils() {
	}

	/**
	 * Copies all bytes of the input stream to the output stream.
	 *
	 * @param is Input stream
	 * @param os Output stream
	 * @throws IOException
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		// Copies until end of stream; neither stream is flushed or closed here.
		byte[] bytes = new byte[BUFFER_SIZE];
		while (true) {
			int count = is.read(bytes, 0, BUFFER_SIZE);
			if (count == -1) {
				break;
			}
			os.write(bytes, 0, count);
		}
	}

	/** Closes <b>closeable</b> and consumes all possible exceptions */
	public static void closeSilently(Closeable closeable) {
		// A null argument makes close() throw inside this block; that is only logged.
		try {
			closeable.close();
		} catch (Exception e) {
			Log.e("File", "Error", e);
		}
	}

	public static int getDpiClassification(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The raw density value, e.g. 320 on an xhdpi screen, not a bucket index.
		return metrics.densityDpi;
	}

}
