// Stand-in for Cloud Firestore's DocumentSnapshot: a document's fields as they were read.
package com.google.firebase.firestore;

import java.util.Map;

/**
 * The fields of a document when it was read; none if it did not exist.
 */
public class DocumentSnapshot {

    private final Map<String, Object> mData;

    DocumentSnapshot(Map<String, Object> data) {
        mData = data;
    }

    public Map<String, Object> getData() {
        return mData;
    }

    public Object get(String field) {
        return mData == null ? null : mData.get(field);
    }
}
