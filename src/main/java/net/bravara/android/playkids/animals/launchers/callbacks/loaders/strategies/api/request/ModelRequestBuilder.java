/*
 * Supplies a base URL fixed at construction to the inherited logic that turns a Bundle into a GET
 * request.
 */
package net.bravara.android.playkids.animals.launchers.callbacks.loaders.strategies.api.request;

public class ModelRequestBuilder extends RequestBuilder {

    private String apiUrl;

    public ModelRequestBuilder(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    @Override
    public String getApiUrl() {
        return apiUrl;
    }

}
