// Stand-in for Google Play services' Task: here the work is done before the task is handed out.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        activity.runOnUiThread(() -> listener.onComplete(this));
        return this;
    }
}
