package net.bravara.android.playkids.animals.util;

import android.content.Context;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.bravara.android.playkids.animals.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Helper class used to communicate with the server.
 */
public final class ServerUtilities {

	/**
	 * Max number of attempts to register with the server.
	 */
	private static final int MAX_ATTEMPTS = 5;

	/**
     * Initial backoff time between retries. Value is doubled at each
     * attempt.
     */
	private static final int BACKOFF_MILLI_SECONDS = 2000;

	/**
	 * Adds up to 999 ms of jitter to the first backoff.
	 */
	private final static Random random = new Random();

	/**
	 * Register this account/device on the server.
	 */
	public static boolean register(final Context context, final String regId) {
		// The language is sent as a three-letter ISO 639-2 code, such as "eng".
		final String serverUrl = PurchasesManager.getInstance(context).getBaseDownloadURL() + 
				context.getString(R.string.url_gcm_register) + 
				"?regId=" + regId +
				"&lang=" + Locale.getDefault().getISO3Language() +
				"&os=android-" + Build.VERSION.SDK_INT +
				"&nombre=classic";
		final Map<String, String> params = new HashMap<>();
		params.put("regId", regId);
		// Starts at 2000 to 2999 ms and doubles after each failure, e.g. 2500, 5000, 10000, 20000
		// ms; at most four sleeps, since the fifth failure exits without waiting.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				get(serverUrl);
				// Marked as registered only after a 200 response.
				GCMRegistrar.setRegisteredOnServer(context, true);
				return true;
			} catch (IOException e) {
				// retry on any error
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// interrupted - abort remaining retries
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		return false;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(final Context context, final String regId) {
		// Unregistering makes a single attempt; on an IOException the registered flag stays set.
		final String serverUrl = PurchasesManager.getInstance(context).getBaseDownloadURL() + 
				 context.getString(R.string.url_gcm_unregister) + 
				 "?regId=" + regId +
				 "&nombre=classic";
		try {
			get(serverUrl);
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (IOException e) {
		}
	}

	/**
	 * Issue a GET request to the server.
	 *
	 * @param endpoint
	 *            GET address.
	 * @throws IOException
	 *             if the request fails or the server does not answer with 200.
	 */
	private static void get(String endpoint) throws IOException {
        try {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(endpoint);
            HttpResponse mResponse = client.execute(httpGet);
            int status = mResponse.getStatusLine().getStatusCode();
            // Any status other than 200 becomes an IOException, which makes register retry.
            if (status != HttpStatus.SC_OK) {
                throw new IOException("Post failed with error code " + status);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
	}
}
