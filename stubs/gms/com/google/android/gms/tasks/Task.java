/* Stand-in for Google sign-in (Play services), which is not rebuilt here: only the members Gmail.java calls. */
/* A task that is already complete, as the sign-in stand-in answers at once. */
package com.google.android.gms.tasks;

import android.app.Activity;

public final class Task<T> {
    private final T result; private final Exception error;
    public Task(T result, Exception error) { this.result = result; this.error = error; }
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) { if (error == null) listener.onSuccess(result); return this; }
    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) { if (error != null) listener.onFailure(error); return this; }
}
