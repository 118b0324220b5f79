package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for the Firebase instance-id client (a push service that can't be had here): the token
 * is this install's id, made on the first call and kept for the life of the process.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
