/*
 * Fetches a model file into app storage, resuming from a .part file, and accepts it only after
 * size, SHA-256 and GGUF header checks. run drives the whole process: connect opens the request
 * and checks every redirect target with allowed, and verify hashes the finished bytes. Progress
 * and cancellation pass through App fields (total, downloaded, phase, detail, cancelled), which
 * the loops read and update as they go.
 */
package ai.solvolix.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class ModelDownload {
    /**
     * Accepts only https with no user info, the default port or 443, and a host that is
     * huggingface.co, a subdomain of it, or a subdomain of hf.co. The host is lower-cased with
     * Locale.ROOT so letter case cannot get past the suffix test.
     */
    static boolean allowed(URL url) {
        String h = url.getHost().toLowerCase(Locale.ROOT);
        return url.getProtocol().equals("https") && url.getUserInfo() == null &&
                (url.getPort() == -1 || url.getPort() == 443) &&
                (h.equals("huggingface.co") || h.endsWith(".huggingface.co") || h.endsWith(".hf.co"));
    }

    static HttpURLConnection connect(URL url, long from) throws Exception {
        // Redirects are followed by hand so each Location passes allowed before any request is
        // sent to it. A relative Location resolves against the current URL, and after eight hops
        // it gives up. Any status that is not a redirect, errors included, returns the open
        // connection for the caller to judge.
        for (int redirects = 0; redirects < 8; redirects++) {
            if (!allowed(url)) throw new IOException("Источник загрузки не разрешён");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(20_000);
            c.setReadTimeout(20_000);
            // Identity encoding keeps transferred byte counts equal to file bytes, which the Range
            // offset and the size checks rely on.
            c.setRequestProperty("Accept-Encoding", "identity");
            if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_MOVED_PERM && code != HttpURLConnection.HTTP_MOVED_TEMP &&
                    code != HttpURLConnection.HTTP_SEE_OTHER && code != 307 && code != 308) return c;
            String location = c.getHeaderField("Location");
            c.disconnect();
            if (location == null) throw new IOException("Пустой адрес загрузки");
            url = new URL(url, location);
        }
        throw new IOException("Слишком много переадресаций");
    }

    static void verify(File file, JSONObject model, App app) throws Exception {
        if (file.length() != model.getLong("bytes"))
            throw new IOException("Файл скачан не полностью");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 20]; int n;
            while ((n = in.read(buffer)) != -1) {
                if (app.cancelled) throw new InterruptedIOException("Загрузка приостановлена");
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        // The digest is written as lowercase two-digit hex, so the catalog value must be lowercase
        // to match. A mismatch deletes the file so the next attempt starts from zero.
        if (!hex.toString().equals(model.getString("sha256"))) {
            file.delete(); throw new IOException("Контрольная сумма не совпала. Повторите загрузку.");
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] magic = new byte[4];
            if (in.read(magic) != 4 || !new String(magic, StandardCharsets.US_ASCII).equals("GGUF")) {
                file.delete(); throw new IOException("Неверный формат модели");
            }
        }
    }

    static void run(App app, JSONObject model) throws Exception {
        File file = app.file(model), partial = new File(file + ".part");
        long expected = model.getLong("bytes");
        app.total = expected;
        if (file.exists()) { app.phase = "verify"; verify(file, model, app); return; }
        if (partial.length() > expected) partial.delete();
        long at = partial.length(); app.downloaded = at;
        // Needs room for the missing bytes plus a 300 MiB margin. For example, 2 GB expected with
        // 500 MB already on disk asks for 1.5 GB plus 314,572,800 bytes.
        if (app.getFilesDir().getUsableSpace() < expected - at + DevicePolicy.RESERVE)
            throw new IOException("Недостаточно свободного места для модели");
        if (at < expected) {
            HttpURLConnection c = connect(new URL(model.getString("url")), at); try {
                int code = c.getResponseCode();
                // A 200 means the Range was ignored and the whole file follows, so the count
                // restarts and the part file is opened without append.
                if (code == 200) { at = 0; app.downloaded = 0; }
                else if (code != 206) throw new IOException("Источник недоступен (" + code + "). Повторите позже.");
                if (code == 206 && !String.valueOf(c.getHeaderField("Content-Range")).startsWith("bytes " + at + "-"))
                    throw new IOException("Источник вернул неверную часть файла");
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(partial, at > 0)) {
                    byte[] buffer = new byte[1 << 18]; int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (app.cancelled) throw new InterruptedIOException("Загрузка приостановлена");
                        if (app.downloaded + n > expected) throw new IOException("Размер файла превышает каталог");
                        out.write(buffer, 0, n); app.downloaded += n;
                    }
                    out.getFD().sync();
                }
            } finally { c.disconnect(); }
        }
        app.phase = "verify"; app.detail = "Проверяем целостность файла"; verify(partial, model, app);
        if (!partial.renameTo(file)) throw new IOException("Не удалось сохранить модель");
    }
}
