/*
 * Fetches data of type D using the given argument bundle.
 */
package net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies;

import android.os.Bundle;

public interface DataAccessStrategy<D> {

    D getData(Bundle bundle);
}
