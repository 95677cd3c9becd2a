// Stand-in for the Facebook SDK for Android (com.facebook), written for this project.
package com.facebook.share;

public interface Sharer {
    /** A finished share; a Messenger share reports no post. */
    final class Result {
    }
}
