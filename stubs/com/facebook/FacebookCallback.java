// Stand-in for the Facebook SDK for Android (com.facebook), written for this project.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
