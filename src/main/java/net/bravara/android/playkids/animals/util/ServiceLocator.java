package net.bravara.android.playkids.animals.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Hands out the shared JSON mapper and HTTP client, each built on first use.
 */
public class ServiceLocator {

    private static ServiceLocator instance;

    private ObjectMapper mJsonObjectMapper;
    private HttpClient mHttpClient;

    public static synchronized ServiceLocator get() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    /**
     * Reads fields of any visibility, so classes without setters (AppVersion) can be filled, and
     * skips JSON properties the target class does not have.
     */
    public synchronized ObjectMapper getJsonObjectMapper() {
        if (mJsonObjectMapper == null) {
            mJsonObjectMapper = new ObjectMapper()
                    .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return mJsonObjectMapper;
    }

    /**
     * A pooled client, as loaders may share it at the same time. It is built the 4.x legacy way:
     * HttpClients' default one needs SSL classes that Android's own org.apache.http copies lack.
     */
    public synchronized HttpClient getHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
        }
        return mHttpClient;
    }
}
