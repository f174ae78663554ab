/*
 * Reads data of type D from a file held by CacheHelper. The bundle must name the file under
 * PARAM_FILE; the stream CacheHelper returns for that name is passed to the ResponseParser, and
 * the parsed result is returned. A bundle without the key raises FileNotExpecifiedException before
 * any file is opened.
 */
package net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api;

import android.content.Context;
import android.os.Bundle;

import java.io.InputStream;
import java.io.Serializable;

import net.bravara.android.playkids.animals.exceptions.FileNotExpecifiedException;
import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.DataAccessStrategy;
import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.response.ResponseParser;
import net.bravara.android.playkids.animals.util.CacheHelper;

public class FileDataAccessStrategy<D extends Serializable> implements DataAccessStrategy<D> {

    /**
     * Same key as MultipleFileDataAccessStrategy.PARAM_FILE, which reads a '|'-separated list
     * under it.
     */
    public static final String PARAM_FILE = "fileName";

    private ResponseParser<D> responseParser;
    private Context context;

    public FileDataAccessStrategy(Context context, ResponseParser<D> responseParser) {
        this.responseParser = responseParser;
        this.context = context;
    }

    @Override
    public D getData(Bundle args) {
        InputStream inputStream;
        if (args.containsKey(PARAM_FILE)) {
            String fileName = args.getString(PARAM_FILE);

            CacheHelper helper = CacheHelper.getInstance(context);
            inputStream = helper.get(fileName);
        } else {
            throw new FileNotExpecifiedException();
        }

        return responseParser.parse(inputStream);
    }
}
