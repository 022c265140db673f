/* Stand-in for Google sign-in (Play services), which is not rebuilt here: only the members Gmail.java calls. */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import java.util.List;

public final class AuthorizationResult {
    private final String token; private final List<String> scopes; private final PendingIntent consent;
    AuthorizationResult(String token, List<String> scopes, PendingIntent consent) { this.token = token; this.scopes = scopes; this.consent = consent; }
    public boolean hasResolution() { return consent != null; }
    public PendingIntent getPendingIntent() { return consent; }
    public String getAccessToken() { return token; }
    public List<String> getGrantedScopes() { return scopes; }
}
