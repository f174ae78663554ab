// Stand-in for Cloud Firestore's DocumentReference: a document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * Reads and replaces one document.
 */
public class DocumentReference {

    private final FirebaseFirestore mFirestore;
    private final String mPath;

    DocumentReference(FirebaseFirestore firestore, String path) {
        mFirestore = firestore;
        mPath = path;
    }

    /**
     * A snapshot of the document as it is now; a missing document gives a snapshot without data.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(mFirestore.read(mPath)));
    }

    /**
     * Replaces the document's fields with these, creating it if needed.
     */
    public Task<Void> set(Map<String, Object> data) {
        mFirestore.write(mPath, data);
        return Tasks.forResult(null);
    }
}
