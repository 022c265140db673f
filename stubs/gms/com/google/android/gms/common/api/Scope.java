/* Stand-in for Google sign-in (Play services), which is not rebuilt here: only the members Gmail.java calls. */
package com.google.android.gms.common.api;

public final class Scope {
    final String uri;
    public Scope(String uri) { this.uri = uri; }
    public String getScopeUri() { return uri; }
}
