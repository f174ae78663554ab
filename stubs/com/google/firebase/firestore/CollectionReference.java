// Stand-in for Cloud Firestore's CollectionReference: a collection of the in-memory store.
package com.google.firebase.firestore;

/**
 * A named collection of documents.
 */
public class CollectionReference {

    private final FirebaseFirestore mFirestore;
    private final String mPath;

    CollectionReference(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(mFirestore, mPath + "/" + documentPath);
    }
}
