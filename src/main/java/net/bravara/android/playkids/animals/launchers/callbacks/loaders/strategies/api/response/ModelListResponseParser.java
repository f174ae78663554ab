/*
 * Makes the shared JSON parsing in ResponseParser read a JSON array into an ArrayList whose
 * elements are bound to the class given at construction.
 */
package net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.response;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.ArrayList;

public class ModelListResponseParser<D> extends ResponseParser<ArrayList<D>> {

    private Class<D> clazz;

    public ModelListResponseParser(Class<D> clazz) {
        this.clazz = clazz;
    }

    /**
     * The collection type keeps the element class, which a bare ArrayList.class would lose to
     * erasure, so elements bind as D instead of generic maps.
     */
    @Override
    protected JavaType getJavaType() {
        return TypeFactory.defaultInstance().constructCollectionType(ArrayList.class, this.clazz);
    }

}
