/*
 * Loads several level descriptions at once and gives the caller a list of LevelData. load() passes
 * the '|'-separated file names in the constructor's bundle to MultipleFileDataAccessStrategy,
 * which parses each file as LevelDataJson. The resulting list goes to TriviaLoaderTransformer,
 * which wraps each entry and forwards the whole list to the caller's listener. It follows the same
 * loader pattern as LevelLoader but uses its own id, so both can run in one activity without one
 * destroying the other's loader.
 */
package net.bravara.android.playkids.animals.launchers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import net.bravara.android.playkids.animals.data.LevelData;
import net.bravara.android.playkids.animals.data.LevelDataJson;
import net.bravara.android.playkids.animals.data.LevelDataResource;
import net.bravara.android.playkids.animals.data.LevelDataStorage;
import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.MultipleFileDataAccessStrategy;
import net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.response.ModelResponseParser;
import net.bravara.android.playkids.animals.launchers.interfaces.OnDataLoadListener;

public class TriviaLoader extends LoaderLauncher<ArrayList<LevelDataJson>> {

    private static final int TRIVIA_LOADER_ID = 2;

    private Bundle bundle;

    public TriviaLoader(FragmentActivity activity, OnDataLoadListener<ArrayList<LevelData>> listener, Bundle args) {
        super(TRIVIA_LOADER_ID, activity, new TriviaLoaderTransformer(activity, listener));
        this.bundle = args;
    }

    public void load() {
        MultipleFileDataAccessStrategy<LevelDataJson> das = new MultipleFileDataAccessStrategy<>(getActivity(), new ModelResponseParser<>(LevelDataJson.class));
        super.load(bundle, das);
    }

    /**
     * Converts the parsed JSON list into LevelData, keeping the input order; failures from the
     * loader pass through unchanged.
     */
    public static class TriviaLoaderTransformer implements OnDataLoadListener<ArrayList<LevelDataJson>> {

        private OnDataLoadListener<ArrayList<LevelData>> listener;
        private Context context;

        public TriviaLoaderTransformer(Context context, OnDataLoadListener<ArrayList<LevelData>> listener) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void onDataLoaded(ArrayList<LevelDataJson> data) {
            ArrayList<LevelData> transfList = new ArrayList<>();
            LevelData transf;
            try {
                for (LevelDataJson json : data) {
                    // Same rule as LevelLoader: internal selects LevelDataResource, otherwise
                    // LevelDataStorage.
                    if (json.internal) {
                        transf = new LevelDataResource(context, json);
                    } else {
                        transf = new LevelDataStorage(context, json);
                    }
                    transfList.add(transf);
                }
                listener.onDataLoaded(transfList);
            } catch (Exception e) {
                //Exception in this point shouldn't happen, but if something do happen
                Log.e("LevelLoaderTransformer", "onDataLoaded exception", e);
                // One bad entry fails the whole batch: the partial list is dropped and the error
                // goes out under this launcher's id.
                listener.onDataLoadFailure(TRIVIA_LOADER_ID, e);
            }
        }

        @Override
        public void onDataLoadFailure(int id, Exception exception) {
            //No transformation needed
            listener.onDataLoadFailure(id, exception);
        }
    }
}
