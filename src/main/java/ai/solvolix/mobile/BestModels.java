/*
 * Publishes one locally saved benchmark result for an installed model as a JSON event posted over
 * HTTPS. The result goes out either automatically after install, through afterInstall, or after
 * the user confirms a dialog in ask, which also offers an optional country. Both paths share send,
 * which reuses a random client number persisted in preferences. Device, model and build are sent
 * only as hashed numeric codes, and emulator runs are never sent.
 */
package ai.solvolix.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class BestModels {
    /**
     * One shared generator backs every client number created by random.
     */
    private static final java.security.SecureRandom RNG = new java.security.SecureRandom();

    static long random() {
        // Shifting right by 16 leaves 0..2^48-1. Taking the remainder mod 2^48-1 gives 0..2^48-2,
        // and adding 1 gives 1..2^48-1, so the result is never 0. send relies on this, because a
        // stored 0 means no client number exists yet.
        return ((RNG.nextLong() >>> 16) % ((1L << 48) - 1)) + 1;
    }

    // First 48 bits of the SHA-256 digest as a numeric identifier.
    static long code(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        long out = 0;
        // Packs bytes big-endian. The 0xff mask stops sign extension of negative bytes, so the
        // result is always between 0 and 2^48-1.
        for (int index = 0; index < 6; index++) out = (out << 8) | (hash[index] & 0xffL);
        return out;
    }

    /**
     * Needs an exact RAM match as well as the model, so the same model with other memory falls
     * through to the generic label.
     */
    static String profile(String model, int ram) {
        if (model.equals("Pixel 8a") && ram == 8) return "phone";
        if (model.startsWith("SM-S928") && ram == 12) return "s24";
        return "android-other";
    }

    static boolean emulator() {
        // A substring match on any one of these build strings is enough to treat the device as an
        // emulator.
        return Build.FINGERPRINT.contains("generic") || Build.PRODUCT.contains("sdk_gphone")
                || Build.HARDWARE.contains("ranchu") || Build.HARDWARE.contains("goldfish");
    }

    static void afterInstall(App app, JSONObject model, int intendedCountry) {
        JSONObject saved = app.phone.saved(model);
        // Only results that recorded timing periods can be published; anything else leaves the
        // stored entry untouched.
        if (saved == null || !saved.has("periods")) return;
        // Stays "failed" if any step throws, since the exception is swallowed and the status is
        // still written below.
        String status = "failed";
        try {
            if (emulator()) { status = "emulator"; }
            else {
                // Rounds total memory up to whole GiB: for example, 7.5 × 2^30 bytes gives 8,
                // which is the value profile matches on.
                int gib = (int) Math.ceil(app.memory().totalMem / 1073741824.0);
                send(app, model, saved, profile(Build.MODEL, gib), gib, intendedCountry);
                status = "sent";
            }
        } catch (Exception ignored) {}
        try {
            saved.put("publication", status);
            // Rewrites the saved entry under the model's sha256 key so the publication outcome
            // persists next to the result.
            app.getSharedPreferences("phone-test-1", Context.MODE_PRIVATE).edit()
                    .putString(model.getString("sha256"), saved.toString()).apply();
        } catch (Exception ignored) {}
    }

    static void ask(MainActivity activity, App app, String name) {
        boolean ru = app.language().equals("ru");
        try {
            JSONObject model = app.model(name);
            JSONObject saved = app.phone.saved(model);
            // Returns silently, with no dialog, when there is nothing to share or the model is no
            // longer installed.
            if (saved == null || !saved.has("periods") || !app.installed(model)) return;
            if (emulator()) {
                Toast.makeText(activity, ru ? "Результат эмулятора остаётся локальным"
                        : "Emulator result stays local", Toast.LENGTH_LONG).show();
                return;
            }
            int gib = (int) Math.ceil(app.memory().totalMem / 1073741824.0);
            String profile = profile(Build.MODEL, gib);
            String device = profile.equals("android-other") ? "Android"
                    : profile.equals("phone") ? "Pixel 8a" : "Galaxy S24 Ultra";
            String summary = device + " · " + gib + " GiB · " + model.getString("tag")
                    + " · " + saved.getDouble("decode") + " tok/s\n\n";
            Locale locale = new Locale(ru ? "ru" : "en");
            List<String> codes = new ArrayList<>(Arrays.asList(Locale.getISOCountries()));
            Collator collator = Collator.getInstance(locale);
            // Sorts ISO codes by their display names in the UI language, using a locale-aware
            // Collator rather than raw string order.
            codes.sort((left, right) -> collator.compare(
                    new Locale("", left).getDisplayCountry(locale),
                    new Locale("", right).getDisplayCountry(locale)));
            List<String> options = new ArrayList<>();
            // Index 0 is the no-country choice, so every country sits one position after its index
            // in codes.
            options.add(ru ? "Публичная статистика · без страны" : "Public stats · no country");
            for (String code : codes) options.add(new Locale("", code).getDisplayCountry(locale));
            Spinner spinner = new Spinner(activity);
            spinner.setAdapter(new ArrayAdapter<>(activity,
                    android.R.layout.simple_spinner_dropdown_item, options));
            new AlertDialog.Builder(activity)
                    .setView(spinner)
                    .setTitle(ru ? "Отправить один замер в BestModels?"
                            : "Share one result with BestModels?")
                    .setMessage(summary + (ru
                            ? "Будут отправлены числовые коды профиля, модели и сборок, память, потоки, факт установки, счётчики токенов и времени и случайный код приложения. Сводная статистика публична. Текст не отправляется."
                            : "Numeric profile, model and build IDs, memory, threads, install status, token counts, timings and a random app ID. Statistics are public. No text is sent."))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(ru ? "Отправить" : "Share", (dialog, which) -> {
                        int position = spinner.getSelectedItemPosition();
                        // Position 0 maps to an empty string and position n maps to codes.get(n -
                        // 1).
                        String country = position > 0 ? codes.get(position - 1) : "";
                        // Two-letter country code packed as two bytes; 0 means no country.
                        int number = country.length() == 2
                                ? country.charAt(0) * 256 + country.charAt(1) : 0;
                        // Runs the network call off the UI thread, because Android rejects network
                        // I/O on the main thread; the toast is posted back with runOnUiThread.
                        new Thread(() -> {
                            String result;
                            try {
                                send(app, model, saved, profile, gib, number);
                                result = ru ? "Замер принят" : "Result received";
                            } catch (Exception error) {
                                result = ru ? "Не отправлено. Повторите позже."
                                        : "Could not share. Try again later.";
                            }
                            final String message = result;
                            activity.runOnUiThread(() -> Toast.makeText(app, message,
                                    Toast.LENGTH_LONG).show());
                        }, "share-once").start();
                    })
                    .show();
        } catch (Exception ignored) {}
    }

    private static void send(App app, JSONObject model, JSONObject saved, String profile,
                             int gib, int country) throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("bm-publication", Context.MODE_PRIVATE);
        // Creates the client number lazily on the first send and reuses it for later events.
        long client = prefs.getLong("client", 0);
        if (client == 0) {
            client = random();
            prefs.edit().putLong("client", client).apply();
        }
        JSONObject event = new JSONObject()
                .put("client", client)
                .put("event", saved.getLong("event"))
                .put("consent", 1)
                .put("kind", saved.getInt("kind"))
                .put("device", code(profile))
                .put("model", code(model.getString("tag")))
                .put("ram", gib)
                .put("build", code(model.getString("sha256")))
                .put("engine", 2)
                .put("version", 493658737)
                .put("ctx", 2048)
                .put("threads", saved.getInt("threads"))
                .put("runs", saved.getJSONArray("periods"));
        // The field is left out entirely when no country is chosen, rather than being sent as 0.
        if (country != 0) event.put("country", country);

        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://bestmodels.io/api/v1/events").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Redirects are not followed, so any non-200 reply, including a redirect, fails below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "SolvoLix");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(event.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 throws, which ask turns into the retry message and
            // afterInstall leaves recorded as "failed".
            if (connection.getResponseCode() != 200) throw new IOException();
        } finally {
            connection.disconnect();
        }
    }
}
