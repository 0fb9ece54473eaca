/*
 * Contract for one displayable ad: init and preload it with a Context, show it at a place with
 * request info, pause, resume and release it, and check whether it is ready, has failed or has
 * finished.
 */
package com.melnovio.common.ad;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

public interface AdDisplay {
    boolean isReady();
    void release();

    void init(Context context);

    void pause();

    void resume();

    boolean show(Activity activity, String place, @NonNull AdRequestInfo requestInfo);

    void preload(Context context);


    boolean hasError();


    boolean isFinished();
}
