/*
 * Runs one long model task at a time on a single background thread: installing and checking a
 * model, answering a chat message, or processing a note. onStartCommand posts an ongoing
 * notification and then queues the task on the worker. The task holds a partial wake lock and
 * publishes progress through fields on the shared App object (phase, detail, streaming,
 * firstTokenMs). It checks App's cancelled flag between steps so it can stop early. Whatever the
 * outcome, the finally block clears the streaming state, marks the app not busy and stops the
 * service for that start id, removing the notification when no later start is queued.
 */
package ai.solvolix.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class EngineService extends Service {
    /**
     * A single-thread executor runs tasks from repeated starts one after another, in the order
     * they arrive.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    App app;
    /**
     * Each task overwrites this field with a new lock. Because tasks run one at a time, the
     * release in finally applies to the lock that same task acquired.
     */
    PowerManager.WakeLock wake;

    @Override public void onCreate() {
        super.onCreate();
        app = (App) getApplication();
        // The "local" channel must exist before onStartCommand builds notifications on it.
        // Creating it again with the same id on a later onCreate is allowed by Android.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("local", app.text("Локальная модель"), NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no action to run, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getStringExtra("action");
        String prompt = intent.getStringExtra("value");
        Notification notification = new Notification.Builder(this, "local")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle("SolvoLix")
                .setContentText(app.text(action.equals("install") ? "Установка локальной модели" : "Модель отвечает на телефоне"))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true).build();
        // On API 34 and later a foreground service type is passed: data sync for an install and
        // special use for every other action.
        if (Build.VERSION.SDK_INT >= 34) startForeground(1, notification,
                action.equals("install") ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(1, notification);
        worker.execute(() -> {
            wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SolvoLix:work");
            // The timeout is 60 * 60 * 1000 = 3,600,000 ms, one hour, so the lock lapses on its
            // own even if the release below is never reached.
            wake.acquire(60 * 60 * 1000L);
            String error = "Остановлено";
            try {
                NativeEngine.resetStop();
                // A cancel requested before this task started skips all work, and the catch below
                // reports it as paused.
                if (app.cancelled) throw new InterruptedIOException("Остановлено");
                if (action.equals("note")) processNote(prompt);
                else if (action.equals("install")) install(prompt, intent.getBooleanExtra("share", false),
                        intent.getIntExtra("country", 0));
                else chat(prompt, action.equals("intro"));
            } catch (Exception | LinkageError exception) {
                // When cancelled, an install gets the message saying the download can be resumed,
                // and other actions keep the default text. When not cancelled, the exception's
                // message is shown, or a generic text if it is null.
                error = app.cancelled ? action.equals("install")
                        ? "Остановлено. Скачанную часть модели можно продолжить." : error
                        : exception.getMessage() == null ? "Не удалось завершить операцию" : exception.getMessage();
                app.error = error;
                app.phase = app.cancelled ? "paused" : "error";
            } finally {
                // These resets run on success, failure and cancel alike, so the UI never keeps a
                // stale partial answer or a busy flag.
                app.streaming = "";
                app.noteId = "";
                app.busy = false;
                if (wake != null && wake.isHeld()) wake.release();
                // stopSelfResult(startId) only stops the service if this was the latest start, so a
                // task queued by a later start keeps it running and in the foreground.
                if (stopSelfResult(startId)) stopForeground(STOP_FOREGROUND_REMOVE);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * value is a JSON object with body, request, id and ru. After trimming, body must be 1 to
     * 12,000 characters and request 1 to 600.
     */
    void processNote(String value) throws Exception {
        JSONObject request = new JSONObject(value);
        String text = request.getString("body").trim(), instructions = request.getString("request").trim();
        if (text.isEmpty() || instructions.isEmpty() || text.length() > 12_000 || instructions.length() > 600)
            throw new IOException(app.language().equals("ru") ? "Проверьте текст заметки и просьбу." :
                    "Check your note and instructions.");
        app.phase = "loading";
        app.detail = "Открываем модель";
        app.ensureLoaded(app.model(app.active));
        // A cancel during loading ends quietly as paused, with no error recorded.
        if (app.cancelled) { app.phase = "paused"; return; }
        app.phase = "generating";
        app.detail = "Отвечает " + app.model(app.active).getString("name");
        String prompt = Notebook.prompt(text, instructions, request.getBoolean("ru"));
        long startedAt = SystemClock.elapsedRealtime();
        app.firstTokenMs = -1;
        try {
        // Each callback replaces streaming with the bytes it receives rather than appending them.
        // firstTokenMs is only set while it is still negative, so the first callback fixes it.
        NativeEngine.generate(prompt.getBytes(StandardCharsets.UTF_8), 384, bytes -> {
            if (app.firstTokenMs < 0) app.firstTokenMs = SystemClock.elapsedRealtime() - startedAt;
            app.streaming = new String(bytes, StandardCharsets.UTF_8);
            app.notifyStream();
        });
        } catch (IllegalStateException exception) {
            if (exception.getMessage() != null && exception.getMessage().contains("слишком длинные"))
                throw new IOException(app.language().equals("ru")
                        ? "Сократите заметку или просьбу." : "Shorten your note or instructions.");
            throw exception;
        }
        // Empty output is an error unless the run was cancelled. Non-empty output is stored
        // through Notebook.result together with the cancelled flag.
        if (app.streaming.trim().isEmpty()) {
            if (!app.cancelled) throw new IOException("Модель не вернула ответ. Попробуйте новый чат.");
        } else Notebook.result(app, request.getString("id"), app.streaming, app.cancelled);
        app.phase = app.cancelled ? "paused" : "idle";
    }

    void install(String id, boolean contribute, int country) throws Exception {
        JSONObject entry = app.model(id);
        String blocked = app.blocked(entry);
        if (!blocked.isEmpty()) throw new IOException(blocked);
        // complete is read before the download, so !complete passed to evaluate is true when the
        // entry was not yet fully installed.
        boolean complete = app.installed(entry);
        app.phase = "download"; app.detail = "Скачиваем " + entry.getString("name");
        ModelDownload.run(app, entry);
        if (app.cancelled) throw new InterruptedIOException();
        app.phase = "testing"; app.detail = "Проверяем пробный ответ на этом телефоне";
        app.ensureLoaded(entry);
        // The one-element array lets the lambda hand the trial reply back to this method.
        final String[] answer = { "" };
        JSONArray trial = new JSONArray().put(new JSONObject().put("role", "user")
                .put("text", "Say hello in one short sentence."));
        NativeEngine.generate(app.prompt(trial).getBytes(StandardCharsets.UTF_8), 32,
                bytes -> answer[0] = new String(bytes, StandardCharsets.UTF_8));
        // The check file is written before the reply is validated, so it records failing replies
        // too. It is overwritten on every install.
        try (FileOutputStream stream = new FileOutputStream(new File(app.getFilesDir(), "model-check.json"))) {
            stream.write(new JSONObject().put("model", id).put("reply", answer[0])
                    .put("sha256", entry.getString("sha256")).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (app.cancelled) throw new InterruptedIOException();
        // (?is) makes the match case-insensitive and lets the dot cross newlines. "Hi there!"
        // passes, but "Hiya" fails because \b does not hold between "i" and "y".
        if (!answer[0].trim().matches("(?is).*\\b(hello|hi)\\b.*"))
            throw new IOException("Модель не прошла пробный ответ. Основная модель сохранена.");
        app.phone.evaluate(entry, !complete);
        if (app.cancelled) throw new InterruptedIOException();
        // Switch the active model; restore the previous pair if saving fails.
        synchronized (app) {
            // Reinstalling the model that is already active skips the switch and the save, so
            // previous stays unchanged.
            String before = app.active, previous = app.previous;
            if (!before.equals(id)) {
                app.previous = before;
                app.active = id;
                try { app.save(); }
                catch (Exception exception) {
                    app.active = before;
                    app.previous = previous;
                    throw exception;
                }
            }
        }
        // The report is sent only when the user opted in and no cancel has arrived.
        if (contribute && !app.cancelled) {
            app.detail = app.language().equals("ru")
                    ? "Отправляем один отчёт в BestModels" : "Sharing one report with BestModels";
            BestModels.afterInstall(app, entry, country);
        }
        app.phase = "ready";
        app.detail = "Модель проверена. Можно общаться без интернета.";
    }

    void chat(String text, boolean introduction) throws Exception {
        // This uses wall-clock time, unlike processNote, which measures with elapsedRealtime.
        long started = System.currentTimeMillis();
        app.firstTokenMs = -1;
        String message = introduction ? (app.language().equals("ru")
                ? "Кратко представься: что ты умеешь и с чем можешь помочь? "
                + "Приведи 3 примера и одно ограничение, не больше 70 слов. "
                + "У тебя нет доступа к интернету или другим приложениям."
                : "Briefly introduce yourself: what can you do and help me with? "
                + "Give 3 examples and one limitation in at most 70 words. "
                + "You have no access to the internet or other apps.") : text;
        // The 2,500-character limit is checked on the untrimmed message, while emptiness is
        // checked after trimming.
        if (message == null || message.trim().isEmpty() || message.length() > 2_500)
            throw new IOException("Введите сообщение длиной до 2500 символов");
        JSONObject entry = app.model(app.active);
        app.phase = "loading"; app.detail = "Открываем модель";
        app.ensureLoaded(entry);
        final JSONArray messages;
        // The chat is read and changed under the app lock. A normal message renames the chat only
        // when it is not a daily chat and is empty or starts with an automatic message. For
        // example, a 60-character message gives a 45-character title.
        synchronized (app) {
            JSONObject chat = app.chat();
            chat.put("updated", started);
            messages = chat.getJSONArray("messages");
            if (introduction) {
                chat.put("introAttempted", true);
                chat.put("title", app.language().equals("ru") ? "Знакомство с моделью" : "Meet your model");
            }
            else if (!chat.optBoolean("daily") && (messages.length() == 0
                    || messages.getJSONObject(0).optBoolean("automatic")))
                chat.put("title", message.substring(0, Math.min(45, message.length())));
            // The user's message is saved before generation, so it stays in the chat even if
            // generation fails.
            messages.put(new JSONObject().put("role", "user").put("text", message)
                    .put("automatic", introduction));
            app.save();
        }
        if (app.cancelled) throw new InterruptedIOException("Остановлено");
        app.phase = "generating"; app.detail = "Отвечает " + entry.getString("name");
        try {
            // The introduction gets a limit of 160 and normal messages 384.
            NativeEngine.generate(app.prompt(messages).getBytes(StandardCharsets.UTF_8), introduction ? 160 : 384, bytes -> {
                if (app.firstTokenMs < 0) app.firstTokenMs = System.currentTimeMillis() - started;
                app.streaming = new String(bytes, StandardCharsets.UTF_8);
                app.notifyStream();
            });
        } finally {
            // This runs even when generate throws, so a partial answer is still saved, with
            // stopped set from the cancelled flag. seconds uses integer division, so 7,900 ms is
            // stored as 7.
            if (!app.streaming.trim().isEmpty()) synchronized (app) {
                messages.put(new JSONObject().put("role", "assistant").put("text", app.streaming)
                        .put("model", entry.getString("name")).put("firstTokenMs", app.firstTokenMs)
                        .put("seconds", (System.currentTimeMillis() - started) / 1000)
                        .put("stopped", app.cancelled));
                app.save();
            }
        }
        // The empty-answer check runs after the save, so a cancelled empty run ends without an
        // error.
        if (!app.cancelled && app.streaming.trim().isEmpty())
            throw new IOException("Модель не вернула ответ. Попробуйте новый чат.");
        app.phase = "idle";
        app.detail = app.cancelled ? "Ответ остановлен" : "Ответ готов";
    }

    /**
     * shutdown interrupts nothing: a task that is already running or queued still finishes.
     */
    @Override public void onDestroy() { worker.shutdown(); super.onDestroy(); }
    /**
     * The service cannot be bound, so clients can only start it with an intent.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
