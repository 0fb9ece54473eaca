// Stand-in for Firebase Installations' exception type (firebase-installations, not served).
package com.google.firebase.installations;

public class FirebaseInstallationsException extends Exception {
    public FirebaseInstallationsException(String message) {
        super(message);
    }
}
