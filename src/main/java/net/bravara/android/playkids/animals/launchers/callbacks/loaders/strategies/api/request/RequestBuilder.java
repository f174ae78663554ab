/*
 * Builds an HTTP GET request from the base URL a subclass returns from getApiUrl. Each Bundle
 * entry is appended as a URL-encoded query parameter.
 */
package net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.request;

import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class RequestBuilder {

    private static final String TAG = "Request Builder";

    public HttpUriRequest getRequest(Bundle extras) throws UnsupportedEncodingException {
        // The '?' is added only when there are extras, and every pair ends with '&'. For example,
        // {id=7} gives '?id=7&'. A null value is sent as the text 'null' because String.valueOf is
        // used.
        StringBuilder apiParams = new StringBuilder(extras.isEmpty() ? "" : "?");
        for (String param : extras.keySet())
            apiParams.append(URLEncoder.encode(param, "UTF-8") + "=" + URLEncoder.encode(String.valueOf(extras.get(param)), "UTF-8") + "&");
        String apiUrl = this.getApiUrl() + apiParams.toString();

        Log.i(TAG, "Loading url " + apiUrl);
        return new HttpGet(apiUrl);
    }

    public abstract String getApiUrl();

}
