/*
 * Replaces JSON parsing by storing the raw response stream in the app cache under the file name
 * given at construction. Success is reported as true.
 */
package net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.response;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.JavaType;

import java.io.InputStream;

import net.bravara.android.playkids.animals.exceptions.ParseException;
import net.bravara.android.playkids.animals.util.CacheHelper;

public class ToFileParser extends ResponseParser<Boolean> {

    private static final String TAG = "Response Parser";
    private Context context;
    private String fileName;

    public ToFileParser(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    /**
     * No JSON type is needed, because the overridden parse below never calls this method.
     */
    @Override
    protected JavaType getJavaType() {
        return null;
    }

    @Override
    public Boolean parse(InputStream response) {
        try {
            Log.i(TAG, "Parsing response, fileName: " + this.fileName);
            CacheHelper.getInstance(context).put(fileName, response);
            return true;
        } catch (Exception e) {
            throw new ParseException(e);
        }
    }

}
