/* Stand-in for Google sign-in (Play services), which is not rebuilt here: only the members Gmail.java calls. */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {}
    public static AuthorizationClient getAuthorizationClient(Activity activity) { return new AuthorizationClient(activity); }
}
