/*
 * Base for the launchers that run a data load through the activity's LoaderManager under a fixed
 * id and report results to one listener. Subclasses pass the argument bundle and a
 * DataAccessStrategy to load(). destroy() tears the loader down and detaches the activity and
 * listener, after which load() throws LoaderDestroyedException.
 */
package net.bravara.android.playkids.animals.launchers;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import java.io.Serializable;

import net.bravara.android.playkids.animals.exceptions.LoaderDestroyedException;
import net.bravara.android.playkids.animals.launchers.callbacks.LoaderCallback;
import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.DataAccessStrategy;
import net.bravara.android.playkids.animals.launchers.interfaces.OnDataLoadListener;

public abstract class LoaderLauncher<D extends Serializable> {

    private int id;
    private FragmentActivity activity;
    private OnDataLoadListener<D> listener;

    public LoaderLauncher(int id, FragmentActivity activity, OnDataLoadListener<D> listener) {
        this.id = id;
        this.activity = activity;
        this.listener = listener;
    }

    protected void load(Bundle args, DataAccessStrategy<D> dataAccessStrategy) throws LoaderDestroyedException {
        if (activity != null) {
            LoaderCallback<D> callback = new LoaderCallback<>(activity, listener, dataAccessStrategy);
            LoaderManager lm = activity.getSupportLoaderManager();
            // Destroying first makes initLoader create a fresh loader with the new args and
            // callback; otherwise an existing loader with this id would be reused and the new ones
            // ignored.
            lm.destroyLoader(id);
            lm.initLoader(id, args, callback).forceLoad();
        } else {
            throw new LoaderDestroyedException(id);
        }
    }

    public void destroy() {
        if (activity != null) {
            activity.getSupportLoaderManager().destroyLoader(id);
            activity = null;
            listener = null;
        }
    }

    public FragmentActivity getActivity() {
        return activity;
    }
}
