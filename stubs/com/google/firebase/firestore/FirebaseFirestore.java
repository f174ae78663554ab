// Stand-in for Cloud Firestore (com.google.firebase.firestore.FirebaseFirestore): a document store
// kept in memory, shared by this process.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Documents by path ("collection/id"), each a map of fields.
 */
public class FirebaseFirestore {

    private static FirebaseFirestore sInstance;

    private final Map<String, Map<String, Object>> mDocuments = new HashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseFirestore();
        }
        return sInstance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /**
     * A copy of the document's fields, or null if it does not exist.
     */
    synchronized Map<String, Object> read(String path) {
        Map<String, Object> fields = mDocuments.get(path);
        return fields == null ? null : copyMap(fields);
    }

    synchronized void write(String path, Map<String, Object> fields) {
        mDocuments.put(path, copyMap(fields));
    }

    /**
     * Copies maps and lists all the way down, as HashMap and ArrayList like Firestore reads them.
     */
    private static HashMap<String, Object> copyMap(Map<?, ?> map) {
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put(String.valueOf(entry.getKey()), copyValue(entry.getValue()));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Map) {
            return copyMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            ArrayList<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(copyValue(item));
            }
            return copy;
        }
        return value;
    }
}
