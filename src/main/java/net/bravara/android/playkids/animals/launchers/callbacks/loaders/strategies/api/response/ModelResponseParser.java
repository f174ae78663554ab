/*
 * Makes ResponseParser read the whole JSON response into a single object of the class passed to
 * the constructor, using Jackson's default type factory.
 */
package net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.response;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

public class ModelResponseParser<D> extends ResponseParser<D> {

    private Class<D> clazz;

    public ModelResponseParser(Class<D> clazz) {
        this.clazz = clazz;
    }

    @Override
    protected JavaType getJavaType() {
        return TypeFactory.defaultInstance().constructType(this.clazz);
    }

}
