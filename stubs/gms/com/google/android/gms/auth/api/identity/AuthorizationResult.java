/* Stand-in for Google sign-in (Play services), which is not rebuilt here: only the members Gmail.java calls. */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import java.util.List;

public final class AuthorizationResult {
    private final String token; private final List<String> scopes;
    AuthorizationResult(String token, List<String> scopes) { this.token = token; this.scopes = scopes; }
    public boolean hasResolution() { return false; }
    public PendingIntent getPendingIntent() { return null; }
    public String getAccessToken() { return token; }
    public List<String> getGrantedScopes() { return scopes; }
}
