/*
 * Loads a single model of class D from the cached file named under
 * FileDataAccessStrategy.PARAM_FILE in the constructor's bundle, parses it with
 * ModelResponseParser, and delivers it through the base launcher's loader. Subclasses such as
 * LevelLoader reuse this load and supply their own listener.
 */
package net.bravara.android.playkids.animals.launchers;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.io.Serializable;

import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.FileDataAccessStrategy;
import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.response.ModelResponseParser;
import net.bravara.android.playkids.animals.launchers.interfaces.OnDataLoadListener;

public class ModelLoaderLauncher<D extends Serializable> extends LoaderLauncher<D> {

    public static final String ID_PARAM = "id";

    private Bundle bundle;
    protected Class<D> clazz;

    public ModelLoaderLauncher(int id, FragmentActivity activity, OnDataLoadListener<D> listener,
                               Class<D> modelClass, Bundle args) {
        super(id, activity, listener);
        this.clazz = modelClass;
        this.bundle = args;
    }

    /**
     * The strategy is rebuilt on each call from the current activity.
     */
    public void load() {
        FileDataAccessStrategy<D> das = new FileDataAccessStrategy<>(getActivity(), new ModelResponseParser<>(clazz));
        super.load(bundle, das);
    }
}
