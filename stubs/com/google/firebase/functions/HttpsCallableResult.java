// Stand-in for Cloud Functions for Firebase's HttpsCallableResult: the end of a callable's run.
package com.google.firebase.functions;

/**
 * A callable's completed run; the app reads nothing from it.
 */
public class HttpsCallableResult {

    HttpsCallableResult() {
    }
}
