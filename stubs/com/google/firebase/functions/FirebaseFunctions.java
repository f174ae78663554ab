// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions.FirebaseFunctions): the
// callables the app calls, run in this process on the signed-in user's document in the Firestore
// stand-in.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the callables: "requestAccess" appends {"app": data["app"]} to the user's "request_access"
 * list; "updateUserFromStandalone" merges the given fields into the user's document.
 */
public class FirebaseFunctions {

    private static final String USERS = "users";
    private static final String REQUEST_ACCESS = "request_access";
    private static final String APP = "app";

    private static FirebaseFunctions sInstance;

    public static synchronized FirebaseFunctions getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseFunctions();
        }
        return sInstance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    /**
     * Synchronized so that two calls cannot interleave their read and write of the document.
     */
    synchronized Task<HttpsCallableResult> run(String name, Object data) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return Tasks.forException(new IllegalStateException("UNAUTHENTICATED: " + name + " needs a signed-in user"));
        }
        DocumentReference document = FirebaseFirestore.getInstance().collection(USERS).document(user.getUid());
        Map<String, Object> stored = document.get().getResult().getData();
        Map<String, Object> fields = stored == null ? new HashMap<>() : stored;
        Map<?, ?> arguments = (Map<?, ?>) data;

        switch (name) {
            case "requestAccess":
                List<Object> requests = new ArrayList<>();
                if (fields.get(REQUEST_ACCESS) instanceof List) {
                    requests.addAll((List<?>) fields.get(REQUEST_ACCESS));
                }
                Map<String, Object> request = new HashMap<>();
                request.put(APP, arguments.get(APP));
                requests.add(request);
                fields.put(REQUEST_ACCESS, requests);
                break;
            case "updateUserFromStandalone":
                for (Map.Entry<?, ?> entry : arguments.entrySet()) {
                    fields.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                break;
            default:
                return Tasks.forException(new IllegalArgumentException("NOT_FOUND: no callable " + name));
        }
        document.set(fields);
        return Tasks.forResult(new HttpsCallableResult());
    }
}
