/*
 * Runs a DataAccessStrategy on a background thread as an AsyncTaskLoader. Exceptions are not
 * thrown out of loadInBackground. Instead they are stored in the wrapper shared with
 * LoaderCallback, and a null result is returned, which the callback turns into a failure notice.
 */
package net.bravara.android.playkids.animals.launchers.callbacks.loaders;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import java.io.Serializable;

import net.bravara.android.playkids.animals.launchers.callbacks.CallbackExceptionWrapper;
import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.DataAccessStrategy;

public class InternalLoader<D extends Serializable> extends AsyncTaskLoader<D> {

    private Bundle bundle;
    private CallbackExceptionWrapper callbackExceptionWrapper;
    private DataAccessStrategy<D> dataAccessStrategy;

    public InternalLoader(Context ctx, Bundle bundle, CallbackExceptionWrapper callbackExceptionWrapper,
                          DataAccessStrategy<D> dataAccessStrategy) {
        super(ctx);
        this.bundle = bundle;
        this.callbackExceptionWrapper = callbackExceptionWrapper;
        this.dataAccessStrategy = dataAccessStrategy;
    }

    @Override
    public D loadInBackground() {
        D result = null;
        try {
            result = dataAccessStrategy.getData(bundle);
        } catch (Exception e) {
            // The stored exception is what marks the null result as a failure rather than as
            // loaded data.
            callbackExceptionWrapper.setException(e);
        }

        return result;
    }


}
