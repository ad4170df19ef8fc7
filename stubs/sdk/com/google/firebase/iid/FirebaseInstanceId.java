// Stand-in for Firebase's instance id (push registration): the real one needs Google Play services and Google's servers.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    /** The id this stand-in hands out: made once per process, as no id server is here. */
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Unlike Firebase's, this id changes each launch.
        return Task.completed(new InstanceIdResult(token));
    }
}
