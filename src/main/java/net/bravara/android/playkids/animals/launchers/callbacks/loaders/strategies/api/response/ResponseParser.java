/*
 * Reads a JSON response stream into a value of type D with the app-wide Jackson ObjectMapper from
 * ServiceLocator. Subclasses pick the target type by returning it from getJavaType.
 */
package net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.response;

import android.util.Log;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;

import net.bravara.android.playkids.animals.exceptions.ParseException;
import net.bravara.android.playkids.animals.util.ServiceLocator;

public abstract class ResponseParser<D> {

    private static final String TAG = "Response Parser";

    protected abstract JavaType getJavaType();

    public D parse(InputStream response) {
        try {
            Log.i(TAG, "Parsing response");
            ObjectMapper mapper = ServiceLocator.get().getJsonObjectMapper();

            return mapper.readValue(response, this.getJavaType());
        } catch (Exception e) {
            throw new ParseException(e);
        }
    }

}
