// Stand-in for the Facebook SDK for Android (com.facebook), written for this project.
package com.facebook.share.model;

/** A hashtag for a share; the stand-in's Messenger share carries none, so nothing is kept. */
public final class ShareHashtag {

    private ShareHashtag() {
    }

    public static final class Builder {

        public Builder() {
        }

        public Builder setHashtag(String hashtag) {
            return this;
        }

        public ShareHashtag build() {
            return new ShareHashtag();
        }
    }
}
