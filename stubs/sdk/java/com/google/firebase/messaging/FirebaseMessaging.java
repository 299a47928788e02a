// Stand-in for Firebase Cloud Messaging's topics: keeps the set of subscribed topics and logs it.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.TreeSet;

public class FirebaseMessaging {
    static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    final TreeSet<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
        Log.i(TAG, "topics " + topics);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.i(TAG, "topics " + topics);
    }
}
