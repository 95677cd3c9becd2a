// Stand-in for Firebase Authentication (com.google.firebase.auth), written for this project.
package com.google.firebase.auth;

/** The credential already belongs to another user. */
public class FirebaseAuthUserCollisionException extends Exception {

    /**
     * Extends plain Exception; Firebase's version extends FirebaseAuthException and adds
     * getErrorCode.
     */
    FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
