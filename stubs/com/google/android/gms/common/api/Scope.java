// Stand-in for Google Play services base (com.google.android.gms.common.api), written for this project.
package com.google.android.gms.common.api;

/** An OAuth 2.0 scope; the stand-in grants every scope asked for, so it keeps nothing of it. */
public final class Scope {

    public Scope(String scopeUri) {
    }
}
