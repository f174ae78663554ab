// Stand-in for Cloud Functions for Firebase's HttpsCallableReference: one callable by name.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

/**
 * A callable of the FirebaseFunctions stand-in.
 */
public class HttpsCallableReference {

    private final FirebaseFunctions mFunctions;
    private final String mName;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        mFunctions = functions;
        mName = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return mFunctions.run(mName, data);
    }
}
