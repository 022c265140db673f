/* Stand-in for Google sign-in (Play services), which is not rebuilt here: only the members Gmail.java calls. */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;
import java.util.List;

public final class AuthorizationRequest {
    final List<Scope> scopes;
    private AuthorizationRequest(List<Scope> scopes) { this.scopes = scopes; }
    public static Builder builder() { return new Builder(); }
    public static final class Builder {
        private List<Scope> scopes = List.of();
        public Builder setRequestedScopes(List<Scope> scopes) { this.scopes = scopes; return this; }
        public AuthorizationRequest build() { return new AuthorizationRequest(scopes); }
    }
}
