/* Stand-in for Google sign-in (Play services), which is not rebuilt here: only the members Gmail.java calls. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> { void onSuccess(T result); }
