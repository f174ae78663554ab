/*
 * Reads several files held by CacheHelper and returns one parsed D per file. The names arrive as
 * one string under PARAM_FILE; each is fetched and parsed in turn and added to the list in the
 * same order. A missing key raises FileNotExpecifiedException. Any exception from fetching or
 * parsing propagates, and no list is returned.
 */
package net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import net.bravara.android.playkids.animals.exceptions.FileNotExpecifiedException;
import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.DataAccessStrategy;
import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.response.ResponseParser;
import net.bravara.android.playkids.animals.util.CacheHelper;

public class MultipleFileDataAccessStrategy<D extends Serializable> implements DataAccessStrategy<ArrayList<D>> {

    public static final String PARAM_FILE = "fileName";

    private ResponseParser<D> responseParser;
    private Context context;

    public MultipleFileDataAccessStrategy(Context context, ResponseParser<D> responseParser) {
        this.responseParser = responseParser;
        this.context = context;
    }

    @Override
    public ArrayList<D> getData(Bundle args) {
        ArrayList<D> reponses = new ArrayList<>();
        InputStream inputStream;
        if (args.containsKey(PARAM_FILE)) {
            CacheHelper helper = CacheHelper.getInstance(context);
            String filesNames = args.getString(PARAM_FILE);
            Log.i("MultipleFileDAS", "PARAM_FILE: " + filesNames);
            // File names are separated by '|'
            for (String fileName : filesNames.split("\\|")) {
                Log.i("MultipleFileDAS", "fileName: " + fileName);
                inputStream = helper.get(fileName);
                reponses.add(responseParser.parse(inputStream));
            }
        } else {
            throw new FileNotExpecifiedException();
        }

        return reponses;
    }
}
