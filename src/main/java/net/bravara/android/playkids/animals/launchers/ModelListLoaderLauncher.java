/*
 * Loads a list of models of class D from one cached file, parses it with ModelListResponseParser,
 * and delivers the ArrayList through the base launcher's loader. The file name is read from the
 * constructor's bundle under FileDataAccessStrategy.PARAM_FILE.
 */
package net.bravara.android.playkids.animals.launchers;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.FileDataAccessStrategy;
import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.response.ModelListResponseParser;
import net.bravara.android.playkids.animals.launchers.interfaces.OnDataLoadListener;

public class ModelListLoaderLauncher<D> extends LoaderLauncher<ArrayList<D>> {

    private Bundle bundle;
    protected Class<D> clazz;

    public ModelListLoaderLauncher(int id, FragmentActivity activity, OnDataLoadListener<ArrayList<D>> listener,
                                   Class<D> modelClass, Bundle args) {
        super(id, activity, listener);
        this.clazz = modelClass;
        this.bundle = args;
    }

    /**
     * After destroy() the activity is null, so the base load throws LoaderDestroyedException.
     */
    public void load() {
        FileDataAccessStrategy das = new FileDataAccessStrategy<>(getActivity(), new ModelListResponseParser<>(clazz));
        super.load(bundle, das);
    }
}
