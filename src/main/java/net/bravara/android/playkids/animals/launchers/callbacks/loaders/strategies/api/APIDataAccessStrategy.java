/*
 * Fetches data of type D over HTTP. A RequestBuilder turns the bundle into a request, the client
 * from ServiceLocator executes it, and a 200 response body goes to the ResponseParser. Any other
 * status raises ServerException. On IOException the attempt count is stored in the bundle under
 * PARAM_RETRIES and the method calls itself. With MAX_RETRIES at 1 there are at most two attempts
 * before APIDataRetrievalException is thrown.
 */
package net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import net.bravara.android.playkids.animals.exceptions.APIDataRetrievalException;
import net.bravara.android.playkids.animals.exceptions.ServerException;
import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.DataAccessStrategy;
import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.request.RequestBuilder;
import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.response.ResponseParser;
import net.bravara.android.playkids.animals.util.ServiceLocator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;

public class APIDataAccessStrategy<D extends Serializable> implements DataAccessStrategy<D> {

    public static final String PARAM_RETRIES = "retries";

    /**
     * Number of retries allowed after the first failed attempt.
     */
    public static final int MAX_RETRIES = 1;

    private static final String TAG = "API Data Access Strategy";

    private RequestBuilder requestBuilder;
    private ResponseParser<D> responseParser;

    public APIDataAccessStrategy(RequestBuilder requestBuilder, ResponseParser<D> responseParser) {
        this.requestBuilder = requestBuilder;
        this.responseParser = responseParser;
    }

    @Override
    public D getData(Bundle args) {
        try {

            Log.i(TAG, "Accessing the API to retrieve the data.");

            // The count is set by the retry path below.
            if (args.containsKey(PARAM_RETRIES)) {
                Log.i(TAG, "Retry Nro " + args.getInt(PARAM_RETRIES));
            }

            HttpUriRequest request = requestBuilder.getRequest(args);

            HttpResponse httpResponse = ServiceLocator.get().getHttpClient().execute(request);
            StatusLine statusLine = httpResponse.getStatusLine();

            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                InputStream inputStream = httpResponse.getEntity().getContent();
                return responseParser.parse(inputStream);

            } else {
                throw new ServerException(statusLine);
            }

        } catch (IOException e) {
            //If the response from the server has failed,
            //we increment the nro of retries in the bundle and
            //try to get the data again

            int retries = args.getInt(PARAM_RETRIES);

            // getInt yields 0 when the key is absent: the first failure sees 0, writes 1 and
            // retries; a second failure sees 1 and gives up.
            if (retries == MAX_RETRIES) {
                throw new APIDataRetrievalException(e);
            }

            Log.e(TAG, "An exception has ocurred while loading from API.", e);
            // The count is written into the caller's bundle, so it stays there after this call
            // returns.
            args.putInt(PARAM_RETRIES, retries + 1);
            return getData(args);
        }
    }
}
