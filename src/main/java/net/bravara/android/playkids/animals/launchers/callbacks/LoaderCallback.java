/*
 * Bridges LoaderManager and an OnDataLoadListener. Each loader it creates shares this callback's
 * CallbackExceptionWrapper, so an exception caught on the loader's background thread is visible
 * here when the result arrives. onLoadFinished then reports either the stored exception or the
 * loaded value, not both.
 */
package net.bravara.android.playkids.animals.launchers.callbacks;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.Serializable;

import net.bravara.android.playkids.animals.launchers.callbacks.loaders.InternalLoader;
import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.DataAccessStrategy;
import net.bravara.android.playkids.animals.launchers.interfaces.OnDataLoadListener;

public class LoaderCallback<D extends Serializable> implements LoaderManager.LoaderCallbacks<D> {

    private Context context;
    private DataAccessStrategy<D> dataAccessStrategy;
    private OnDataLoadListener<D> listener;

    private CallbackExceptionWrapper callbackExceptionWrapper;

    public LoaderCallback(Context context, OnDataLoadListener<D> listener, DataAccessStrategy<D> dataAccessStrategy) {
        this.context = context;
        this.listener = listener;
        this.dataAccessStrategy = dataAccessStrategy;
        this.callbackExceptionWrapper = new CallbackExceptionWrapper();
    }

    @Override
    public InternalLoader<D> onCreateLoader(int i, Bundle bundle) {
        return new InternalLoader<>(context, bundle, callbackExceptionWrapper, dataAccessStrategy);
    }

    @Override
    public void onLoadFinished(Loader<D> loader, D callbackResponse) {
        if (callbackExceptionWrapper.hasExceptionBeenThrown()) {
            Exception e = callbackExceptionWrapper.getException();
            // Clearing before notifying keeps a later load through this callback from being
            // reported as the same failure.
            callbackExceptionWrapper.clean();
            listener.onDataLoadFailure(loader.getId(), e);
        } else {
            listener.onDataLoaded(callbackResponse);
        }
    }

    @Override
    public void onLoaderReset(Loader<D> loader) {

    }
}
