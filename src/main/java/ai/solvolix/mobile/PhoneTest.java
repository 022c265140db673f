/*
 * Benchmarks a model on the device and stores the outcome per model in the phone-test-1
 * preferences, keyed by its sha256. evaluate times short runs at a low and a higher thread count
 * and keeps the faster one. It then runs three accuracy prompts and records median first-reply
 * time, correct answers, speed and decode samples. apply sets the engine thread count from that
 * record, and start fills rate from a native scan on a background thread.
 */
package ai.solvolix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PhoneTest {
    private final App app;
    private final SharedPreferences prefs;
    /**
     * This is 0 until the scan finishes, -1 if the native call failed, and otherwise the scan
     * result. start skips the scan once it is nonzero.
     */
    volatile long rate;

    PhoneTest(App app) { this.app = app; prefs = app.getSharedPreferences("phone-test-1", Context.MODE_PRIVATE); }

    synchronized void start() {
        if (rate != 0) return;
        new Thread(() -> {
            try { rate = NativeEngine.scan(); } catch (LinkageError | RuntimeException e) { rate = -1; }
        }, "device-check").start();
    }

    private String key(JSONObject m) { return m.optString("sha256"); }
    /**
     * Returns null when no stored record parses.
     */
    JSONObject saved(JSONObject m) { try { return new JSONObject(prefs.getString(key(m), "")); } catch (JSONException e) { return null; } }

    void apply(JSONObject m) {
        JSONObject s = saved(m);
        NativeEngine.threads(s == null ? Math.min(4, Runtime.getRuntime().availableProcessors()) : s.optInt("threads", 2));
    }

    static int initial(long rate, long mem, int priority) {
        // Turns the scan rate into a tier from 1 to 3, where zero or a negative rate counts as 3,
        // and caps the tier by memory. It then scores the model priority against the tier. For
        // example, rate 7000 with 4 GB gives tier 2, so priority 2 scores 11, priority 1 scores 9
        // and priority 3 scores 8.
        int tier = rate > 0 && rate < 5000 ? 1 : rate > 0 && rate < 10_000 ? 2 : 3;
        if (mem < 4_200_000_000L) tier = Math.min(tier, 2);
        if (mem < 3_200_000_000L) tier = 1;
        return 10 - Math.abs(tier - priority) * 2 + (priority > tier ? 0 : 1);
    }

    private long[] run(String prompt, String check, int max) throws Exception {
        if (app.cancelled) throw new InterruptedIOException();
        String wrapped = app.prompt(new JSONArray().put(new JSONObject().put("role", "user").put("text", prompt)));
        long started = SystemClock.elapsedRealtime();
        // Slot 0 holds ms to the first chunk and slot 1 total ms. Slot 2 holds the chunk count,
        // and slot 3 is 1 if the last chunk equals check. Slots 4 and 5 hold nanotime of the first
        // and the latest chunk.
        long[] timing = {0, 0, 0, 0, 0, 0}; String[] last = {""};
        NativeEngine.generate(wrapped.getBytes(StandardCharsets.UTF_8), max, text -> {
            long now = timing[5] = SystemClock.elapsedRealtimeNanos();
            if (timing[2]++ == 0) { timing[4] = now; timing[0] = Math.max(1, SystemClock.elapsedRealtime() - started); }
            last[0] = new String(text, StandardCharsets.UTF_8);
        });
        if (app.cancelled) throw new InterruptedIOException();
        timing[1] = Math.max(1, SystemClock.elapsedRealtime() - started);
        timing[3] = last[0].trim().equalsIgnoreCase(check) ? 1 : 0;
        if (timing[2] == 0) throw new IOException(app.language().equals("ru") ? "Пустой ответ в тесте" : "Empty test response");
        return timing;
    }

    void evaluate(JSONObject model, boolean quality) throws Exception {
        app.phase = "testing";
        boolean ru = app.language().equals("ru");
        app.detail = ru ? "Сравниваем скорость ответа" : "Comparing reply speed";
        // The finally block re-applies the saved thread count even when a run fails or is
        // cancelled.
        try {
            int cores = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
            int few = Math.min(2, cores);
            // Thread counts alternate A/B/B/A so both sides share warm-up and heating alike.
            int[] sequence = {few, cores, cores, few}; double aTokens = 0, bTokens = 0;
            List<long[]> aRuns = new ArrayList<>(), bRuns = new ArrayList<>();
            for (int n : sequence) {
                NativeEngine.threads(n);
                long[] run = run("Count from one to twenty, separated by spaces.", "", 10);
                (n == few ? aRuns : bRuns).add(run);
                // Chunks per second, so 10 chunks in 2000 ms gives 5.0. Each side sums two runs,
                // or all four when few equals cores, hence the divisor of 4 or 2 below.
                double speed = run[2] * 1000.0 / run[1];
                if (n == few) aTokens += speed; else bTokens += speed;
            }
            // Ties go to the smaller thread count.
            int threads = aTokens >= bTokens ? few : cores;
            double tokens = Math.max(aTokens, bTokens) / (few == cores ? 4 : 2);
            NativeEngine.threads(threads);
            String[][] scenarios = {
                    {"A meeting starts at 14:30 on Friday. Return only the time in HH:MM.", "14:30"},
                    {"Return only the number. What is 7 plus 5?", "12"},
                    {"Email: No action needed, for your records only. Reply with exactly YES if action is required or NO otherwise.", "NO"}
            };
            long[] firstMs = new long[3]; int correct = 0;
            for (int i = 0; i < 3; i++) {
                app.detail = (ru ? "Проверяем точность " : "Checking accuracy ") + (i + 1) + " / 3";
                long[] run = run(scenarios[i][0], scenarios[i][1], 10);
                firstMs[i] = run[0]; correct += (int) run[3];
            }
            // After sorting, index 1 is the median first-chunk latency of the three accuracy runs.
            Arrays.sort(firstMs);
            JSONObject result = new JSONObject().put("first", firstMs[1]).put("correct", correct)
                    .put("threads", threads).put("rate", Math.round(tokens * 10) / 10.0)
                    .put("at", System.currentTimeMillis());
            JSONArray samples = new JSONArray(); long generated = 0, generatedNanos = 0;
            for (long[] run : threads == few ? aRuns : bRuns) {
                // Decode speed uses the gaps between chunks, so count excludes the first chunk and
                // the span starts there. Runs with fewer than two chunks or under 1 ms are
                // skipped.
                long span = run[5] - run[4], count = run[2] - 1;
                if (count < 1 || span < 1_000_000) continue;
                samples.put(new JSONObject().put("tokens", count).put("ns", span).put("first", run[0]).put("ms", run[1]));
                generated += count; generatedNanos += span; if (samples.length() == 2) break;
            }
            // Gaps per second to one decimal. For example, 18 gaps over 2e9 ns give 18e10 / 2e9 =
            // 90, which is rounded and divided by 10 to give 9.0.
            if (samples.length() == 2)
                result.put("decode", Math.round(generated * 10_000_000_000.0 / generatedNanos) / 10.0)
                        .put("periods", samples).put("event", BestModels.random()).put("kind", quality ? 2 : 3);
            prefs.edit().putString(key(model), result.toString()).apply();
        } finally { apply(model); }
    }

    /**
     * More correct answers raise the score and a slower first reply lowers it. For example, 2
     * correct at 2000 ms gives 3 / 2 = 1.5.
     */
    static double rank(int correct, long firstMs) { return (correct + 1) / (firstMs / 2000.0 + 1); }
}
