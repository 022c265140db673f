/*
 * Stand-in for the outside servers, on this machine only. One HTTPS server (JDK HttpsServer) on
 * 127.0.0.1:443 serves the model files of huggingface.co from stubs/models with Range, records the
 * benchmark events POSTed to bestmodels.io, and answers Gmail's three REST calls from the .eml files
 * in stubs/mail for the Bearer token in -Dstubs.gmail.token. GreenMail is the IMAPS server on 993,
 * with the user -Dstubs.imap.user / -Dstubs.imap.password holding the same .eml files. stubs/hosts
 * points the host names here and the build's keytool certificate serves both.
 */
package stubs;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Servers {
    /** Each benchmark event the endpoint accepted, as received. */
    public static final List<String> events = new CopyOnWriteArrayList<>();
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) return;
        String store = System.getProperty("stubs.keystore");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/solvolix/", Servers::model);
        https.createContext("/api/v1/events", Servers::event);
        https.createContext("/gmail/v1/users/me/messages", Servers::gmail);
        https.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        https.start();

        System.setProperty("greenmail.tls.keystore.file", store);
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        System.setProperty("greenmail.tls.key.password", "changeit");
        GreenMail imap = new GreenMail(new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
        imap.start();
        GreenMailUser user = imap.setUser(System.getProperty("stubs.imap.user", "user@example.com"),
                System.getProperty("stubs.imap.password", "app-password"));
        for (File eml : mail()) try (InputStream in = new FileInputStream(eml)) {
            user.deliver(new jakarta.mail.internet.MimeMessage(jakarta.mail.Session.getInstance(new java.util.Properties()), in));
        }
        started = true;
    }

    private static File[] mail() {
        File[] files = new File(System.getProperty("stubs.mail", "stubs/mail")).listFiles((d, n) -> n.endsWith(".eml"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** A model file by its name, the whole file or from the Range's first byte on. */
    private static void model(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        File file = new File(System.getProperty("stubs.models", "stubs/models"), path.substring(path.lastIndexOf('/') + 1));
        if (!file.isFile() || path.contains("..")) { reply(x, 404, new byte[0]); return; }
        long total = file.length(), from = 0;
        String range = x.getRequestHeaders().getFirst("Range");
        // Only an open-ended range such as "bytes=100-" is honoured; a bounded one such as
        // "bytes=0-99" is ignored and the whole file comes back with 200, whereas the Hugging Face
        // file server answers such a range with 206 and just those bytes.
        if (range != null && range.matches("bytes=\\d+-")) from = Long.parseLong(range.substring(6, range.length() - 1));
        if (from >= total && from > 0) { reply(x, 416, new byte[0]); return; }
        byte[] all = Files.readAllBytes(file.toPath());
        if (from > 0) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
        reply(x, from > 0 ? 206 : 200, Arrays.copyOfRange(all, (int) from, all.length));
    }

    /** Records one benchmark event when it is a POST of JSON with the fields an event carries. */
    private static void event(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONObject event = new JSONObject(body);
            for (String key : new String[]{"client", "event", "kind", "device", "model", "ram", "build", "engine", "version", "ctx", "threads"})
                event.getLong(key);
            if (!x.getRequestMethod().equals("POST") || event.getInt("consent") != 1 || event.getJSONArray("runs").length() == 0)
                throw new IllegalArgumentException();
        } catch (Exception e) { reply(x, 400, new byte[0]); return; }
        events.add(body);
        System.out.println("[bestmodels.io] event " + body);
        reply(x, 200, "{}".getBytes(StandardCharsets.UTF_8));
    }

    /** The inbox list, and one message's size or raw bytes, for the right Bearer token only. */
    private static void gmail(HttpExchange x) throws IOException {
        String token = System.getProperty("stubs.gmail.token", "");
        if (token.isEmpty() || !("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
            reply(x, 401, new byte[0]); return;
        }
        String id = x.getRequestURI().getPath().replaceFirst("^/gmail/v1/users/me/messages/?", "");
        String query = String.valueOf(x.getRequestURI().getQuery());
        try {
            JSONObject out = new JSONObject();
            if (id.isEmpty()) {
                JSONArray list = new JSONArray();
                File[] files = mail();
                // Unlike the Gmail API, the listing gives each message only its id, with no
                // threadId, nextPageToken or resultSizeEstimate, so messages beyond the limit
                // cannot be paged to.
                int limit = query.matches(".*maxResults=\\d+.*") ? Integer.parseInt(query.replaceAll(".*maxResults=(\\d+).*", "$1")) : 100;
                for (int i = files.length - 1; i >= 0 && list.length() < limit; i--)
                    list.put(new JSONObject().put("id", files[i].getName().replace(".eml", "")));
                out.put("messages", list);
            } else {
                File file = new File(System.getProperty("stubs.mail", "stubs/mail"), id + ".eml");
                if (!id.matches("[a-zA-Z0-9_-]+") || !file.isFile()) { reply(x, 404, new byte[0]); return; }
                // internalDate is the .eml file's modification time, not a receipt time taken from
                // the message.
                out.put("internalDate", String.valueOf(file.lastModified()));
                if (query.contains("format=raw"))
                    out.put("raw", Base64.getUrlEncoder().withoutPadding().encodeToString(Files.readAllBytes(file.toPath())));
                else out.put("sizeEstimate", file.length());
            }
            reply(x, 200, out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) { reply(x, 500, new byte[0]); }
    }

    private static void reply(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
