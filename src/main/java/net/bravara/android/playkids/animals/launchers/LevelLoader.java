/*
 * Loads one level description from a cached file and gives the caller a LevelData instead of the
 * parsed LevelDataJson. The constructor gives the base launcher a LevelLoaderTransformer as its
 * listener. Parsed JSON therefore reaches the transformer first; it picks a concrete LevelData
 * from the internal flag and forwards that to the caller's listener. Loading starts only when
 * load(), inherited from ModelLoaderLauncher, is called.
 */
package net.bravara.android.playkids.animals.launchers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import net.bravara.android.playkids.animals.data.LevelData;
import net.bravara.android.playkids.animals.data.LevelDataJson;
import net.bravara.android.playkids.animals.data.LevelDataResource;
import net.bravara.android.playkids.animals.data.LevelDataStorage;
import net.bravara.android.playkids.animals.launchers.interfaces.OnDataLoadListener;

public class LevelLoader extends ModelLoaderLauncher<LevelDataJson> {

    private static final int LEVEL_LOADER_ID = 1;

    public LevelLoader(FragmentActivity activity, OnDataLoadListener<LevelData> listener, Bundle args) {
        super(LEVEL_LOADER_ID, activity, new LevelLoaderTransformer(activity, listener), LevelDataJson.class, args); //TODO: hacer algo con el id para no hardcodearlo aca
    }

    /**
     * Adapts a listener for LevelData into one for LevelDataJson; failures from the loader pass
     * through unchanged.
     */
    public static class LevelLoaderTransformer implements OnDataLoadListener<LevelDataJson> {

        private OnDataLoadListener<LevelData> listener;
        private Context context;

        public LevelLoaderTransformer(Context context, OnDataLoadListener<LevelData> listener) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void onDataLoaded(LevelDataJson data) {
            LevelData transf;
            try {
                // When internal is true this builds a LevelDataResource, otherwise a
                // LevelDataStorage, both from the same context.
                if (data.internal) {
                    transf = new LevelDataResource(context, data);
                } else {
                    transf = new LevelDataStorage(context, data);
                }
                listener.onDataLoaded(transf);
            } catch (Exception e) {
                //Exception in this point shouldn't happen, but if something do happen
                Log.e("LevelLoaderTransformer", "onDataLoaded exception", e);
                // A failure while building the wrapper is reported with this launcher's own id,
                // because no loader id reaches this method.
                listener.onDataLoadFailure(LEVEL_LOADER_ID, e);
            }
        }

        @Override
        public void onDataLoadFailure(int id, Exception exception) {
            //No transformation needed
            listener.onDataLoadFailure(id, exception);
        }
    }
}
