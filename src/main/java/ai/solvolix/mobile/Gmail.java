/*
 * Requests read-only Gmail access, then downloads up to 30 inbox messages in raw form and adds
 * each parsed MailItem to the list supplied by Inbox.load. connect starts authorization, and
 * receive handles the result of the consent screen; both lead to fetch or to failed. fetch runs as
 * the Inbox.load callback, stops once Inbox.current(rev) turns false, and returns how many
 * messages it skipped. All HTTPS calls go through get, which parses each response body as JSON.
 */
package ai.solvolix.mobile;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class Gmail {
    private static final String SCOPE = "https://www.googleapis.com/auth/gmail.readonly";
    private static final String API = "https://gmail.googleapis.com/gmail/v1/users/me/messages";

    static void connect(MainActivity activity) {
        AuthorizationRequest request = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope(SCOPE))).build();
        Identity.getAuthorizationClient(activity).authorize(request)
                .addOnSuccessListener(activity, result -> {
                    // If consent is still needed, the pending intent is launched with request code
                    // 52, and its result must reach receive. Any exception here, including one
                    // thrown by fetch, is reported through failed.
                    try { if (result.hasResolution()) activity.startIntentSenderForResult(result.getPendingIntent().getIntentSender(), 52, null, 0, 0, 0);
                        else fetch(activity, result); } catch (Exception e) { failed(activity); }
                }).addOnFailureListener(activity, e -> failed(activity));
    }

    static void receive(MainActivity activity, int code, Intent data) {
        if (code != Activity.RESULT_OK || data == null) { failed(activity); return; }
        try { fetch(activity, Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data)); }
        catch (Exception ignored) { failed(activity); }
    }

    private static void failed(MainActivity activity) {
        Inbox.notice(activity, "Gmail access unavailable. Check Google consent or use a local .eml file.",
                "Нет доступа к Gmail. Проверьте разрешение Google или откройте файл .eml.");
    }

    private static void fetch(MainActivity activity, AuthorizationResult result) {
        String token = result.getAccessToken();
        // A successful authorization still fails here if it returns no token or lacks the
        // read-only scope.
        if (token == null || !result.getGrantedScopes().contains(SCOPE)) { failed(activity); return; }
        Inbox.load(activity, (app, items, rev) -> {
            JSONArray refs = get(token, "?labelIds=INBOX&maxResults=30&fields=messages(id)").optJSONArray("messages");
            int rejected = 0;
            if (refs == null) return 0;
            // The revision is checked before each message, so a newer load ends this one early,
            // and items added so far stay in the list.
            for (int i = 0; i < refs.length() && Inbox.current(rev); i++) {
                String id = refs.getJSONObject(i).getString("id");
                // The id is inserted into the request path, so anything beyond URL-safe characters
                // throws and aborts the whole callback.
                if (!id.matches("[a-zA-Z0-9_-]+")) throw new IOException();
                // Size metadata is fetched first, so an oversized message is skipped without
                // downloading its body.
                JSONObject meta = get(token, "/" + id + "?format=minimal&fields=sizeEstimate,internalDate");
                // Messages over 2 MiB are skipped and counted as rejected
                if (meta.optLong("sizeEstimate") > MailItem.MAX) { rejected++; continue; }
                JSONObject full = get(token, "/" + id + "?format=raw&fields=raw,internalDate");
                try {
                    byte[] raw = Base64.decode(full.getString("raw"), Base64.URL_SAFE | Base64.NO_WRAP);
                    // The decoded size is checked again against the same 2 MiB limit, because
                    // passing the metadata check does not bound the raw body.
                    if (raw.length > MailItem.MAX) throw new IOException();
                    // The date comes from the full response and falls back to the metadata value.
                    items.add(MailItem.parse(raw, full.optLong("internalDate", meta.optLong("internalDate"))));
                } catch (Exception ignored) { rejected++; }
            }
            return rejected;
        }, true);
    }

    private static JSONObject get(String token, String path) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(API + path).openConnection();
        // Redirects are not followed, so any 3xx reply fails the status check below.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12000); connection.setReadTimeout(15000);
        connection.setUseCaches(false); connection.setRequestProperty("Authorization", "Bearer " + token);
        try { if (connection.getResponseCode() != 200) throw new IOException();
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The 3 MiB cap leaves room for a message at the 2 MiB limit, because 2,097,152
                // bytes encode to about 2,796,203 base64 characters.
                byte[] buffer = new byte[16384]; int count;
                while ((count = input.read(buffer)) != -1) {
                    // Responses are capped at 3 MiB
                    if (output.size() + count > 3145728) throw new IOException(); output.write(buffer, 0, count);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
    }
}
