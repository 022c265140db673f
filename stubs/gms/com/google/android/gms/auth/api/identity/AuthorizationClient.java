/* Stand-in for Google sign-in (Play services), which is not rebuilt here: only the members Gmail.java calls. */
/* It grants the requested scopes with the access token that the setting stubs.gmail.token gives, and fails when none is set. */
package com.google.android.gms.auth.api.identity;

import android.content.Intent;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;

public final class AuthorizationClient {
    AuthorizationClient() {}
    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        String token = System.getProperty("stubs.gmail.token", "");
        if (token.isEmpty()) return new Task<>(null, new IllegalStateException("Google sign-in is not available"));
        List<String> granted = new ArrayList<>();
        for (Scope scope : request.scopes) granted.add(scope.getScopeUri());
        return new Task<>(new AuthorizationResult(token, granted), null);
    }
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
        String token = data.getStringExtra("token");
        if (token == null) throw new IllegalStateException("No authorization in the result");
        return new AuthorizationResult(token, List.of());
    }
}
