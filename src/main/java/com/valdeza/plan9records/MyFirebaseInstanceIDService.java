/*
 * Empty subclass that relies on the inherited Firebase instance-ID handling.
 */
package com.valdeza.plan9records;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
}
