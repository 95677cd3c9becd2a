// Stand-in for Play In-App Review (com.google.android.play.core.review), written for this project.
package com.google.android.play.core.review;

/** A handle for one review flow. */
public final class ReviewInfo {
    ReviewInfo() {
    }
}
