/* Stand-in for Google sign-in (Play services), which is not rebuilt here: only the members Gmail.java calls. */
/* It grants the requested scopes with the access token that the setting stubs.gmail.token gives, and fails when none is set. */
/* With the setting stubs.gmail.consent=true it first asks for consent: the result carries a PendingIntent for a consent */
/* screen whose intent holds the grant; approving answers RESULT_OK with that grant, denying answers RESULT_CANCELED. */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;

public final class AuthorizationClient {
    private final Activity activity;
    AuthorizationClient(Activity activity) { this.activity = activity; }
    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        String token = System.getProperty("stubs.gmail.token", "");
        if (token.isEmpty()) return new Task<>(null, new IllegalStateException("Google sign-in is not available"));
        ArrayList<String> granted = new ArrayList<>();
        for (Scope scope : request.scopes) granted.add(scope.getScopeUri());
        if (!Boolean.getBoolean("stubs.gmail.consent")) return new Task<>(new AuthorizationResult(token, granted, null), null);
        Intent consent = new Intent("stubs.gms.CONSENT").putExtra("token", token).putStringArrayListExtra("scopes", granted);
        return new Task<>(new AuthorizationResult(null, List.of(), PendingIntent.getActivity(activity, 0, consent, PendingIntent.FLAG_IMMUTABLE)), null);
    }
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
        String token = data.getStringExtra("token");
        if (token == null) throw new IllegalStateException("No authorization in the result");
        List<String> scopes = data.getStringArrayListExtra("scopes");
        return new AuthorizationResult(token, scopes == null ? List.of() : scopes, null);
    }
}
