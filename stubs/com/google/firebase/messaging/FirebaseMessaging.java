package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for Firebase's FirebaseMessaging (its host, Google Play services and Google's push
 * servers, can't run here): keeps the topics this app instance subscribed to.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    public final Set<String> topics = new CopyOnWriteArraySet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Takes any name; the real one throws IllegalArgumentException for invalid topic names.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
