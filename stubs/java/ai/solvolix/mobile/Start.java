/*
 * The start command's host: Robolectric plays the phone. It sets the device up (arm64-v8a, 8 GB of
 * RAM), starts the stand-in servers, lets Android create App and MainActivity from the manifest,
 * then plays the steps file given by -Dsteps, one line a step:
 *   page <method> <JSON array of arguments>   a call the page's buttons make to the bridge
 *   grant <permission>                        the user grants a permission, answering the app's request for it
 *   consent <approve|deny>                    the user answers the sign-in consent screen
 *   notifications on                          the user grants notification access; MailAlerts binds
 *   notify <package> | <title> | <text>       a mail app posts a notification
 *   calendar <days from today> <HH:MM> <HH:MM> <title>   an event in the phone's calendar
 *   pick <file> ...                           the user chooses files in the open-file picker
 *   dialog <JSON array of field values> <positive|negative>   fills the shown dialog and presses
 *   mic <file of 16 kHz 16-bit PCM>           what the microphone hears
 *   set <property> <value>                    a setting of the stand-ins
 *   resume                                    the user comes back to the app
 *   sleep <ms>, wait                          wait a time, or until the app is idle
 * It prints each answer, push to the page, toast, spoken text, dialog, permission request and App.state() after a step.
 * As on Android, a permission request made while another one is pending is dropped.
 */
package ai.solvolix.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Screen.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {
    /** The page's side of the WebView: prints what the app pushes to it. */
    @Implements(WebView.class)
    public static class Screen extends ShadowWebView {
        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("  page <- " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    App app; ActivityController<MainActivity> controller; MainActivity activity; MailAlerts alerts;
    int toasts, services, posted; String spoken = "", state = ""; AlertDialog dialog;
    ShadowActivity.PermissionsRequest asked, seen; ShadowActivity.IntentSenderRequest answered;

    /** Sets the phone up and starts the servers, as the host does before the app runs. */
    static App phone() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        App app = (App) RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 8L << 30; memory.availMem = 4L << 30;
        ShadowActivityManager manager = shadowOf(app.getSystemService(ActivityManager.class));
        manager.setMemoryInfo(memory);
        Robolectric.setupContentProvider(stubs.Calendar.class, "com.android.calendar");
        stubs.Servers.start();
        return app;
    }

    @Test public void run() throws Exception {
        app = phone();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        report("");
        for (String line : Files.readAllLines(new File(System.getProperty("steps")).toPath())) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String answer;
            try { answer = step(line.trim()); } catch (Exception e) { answer = "failed: " + e; }
            report(answer);
        }
        controller.pause().stop().destroy();
    }

    String step(String line) throws Exception {
        String[] word = line.split(" ", 2);
        String rest = word.length > 1 ? word[1] : "";
        String[] two = rest.split(" ", 2);
        switch (word[0]) {
            case "page": return page(two[0], new JSONArray(two.length > 1 ? two[1] : "[]"));
            case "grant": return grant(rest);
            case "consent": return consent(rest.equals("approve"));
            case "notifications":
                shadowOf(app.getSystemService(android.app.NotificationManager.class))
                        .setNotificationListenerAccessGranted(new ComponentName(app, MailAlerts.class), true);
                alerts = Robolectric.buildService(MailAlerts.class).create().get();
                alerts.onListenerConnected();
                return "";
            case "notify": return notify(rest.split(" \\| ", 3));
            case "calendar": {
                String[] p = rest.split(" ", 4);
                LocalDate day = LocalDate.now().plusDays(Integer.parseInt(p[0]));
                ZoneId zone = ZoneId.systemDefault();
                stubs.Calendar.add(day.atTime(LocalTime.parse(p[1])).atZone(zone).toInstant().toEpochMilli(),
                        day.atTime(LocalTime.parse(p[2])).atZone(zone).toInstant().toEpochMilli(), p[3], false);
                return "";
            }
            case "pick": return pick(rest.split(" "));
            case "dialog": return dialog(rest);
            case "mic": microphone(rest); return "";
            case "set": System.setProperty(two[0], two[1]); return "";
            case "resume": controller.pause().resume(); return "";
            case "sleep": pause(Long.parseLong(rest)); return "";
            case "wait": idle(); return "";
            default: throw new IllegalArgumentException("unknown step");
        }
    }

    /** Calls the page's bridge method by name with the given JSON arguments. */
    String page(String name, JSONArray args) throws Exception {
        Object bridge = bridge(activity);
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length() || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] values = new Object[args.length()];
            for (int i = 0; i < values.length; i++) {
                Class<?> type = m.getParameterTypes()[i];
                values[i] = type == boolean.class ? args.getBoolean(i) : type == int.class ? args.getInt(i) : args.getString(i);
                // "$key" is what the page reads from the state it shows, such as $current.
                if (values[i] instanceof String && ((String) values[i]).startsWith("$"))
                    values[i] = app.state().getString(((String) values[i]).substring(1));
            }
            Object answer = m.invoke(bridge, values);
            settle();
            return String.valueOf(answer);
        }
        throw new NoSuchMethodException(name);
    }

    /** The object that MainActivity registered with its WebView as the page's "app". */
    static MainActivity.Page bridge(MainActivity activity) {
        return (MainActivity.Page) shadowOf(activity.web).getJavascriptInterface("app");
    }

    /** The user grants the permission; a pending request for it gets its result, so the app may ask again. */
    String grant(String permission) {
        shadowOf(app).grantPermissions(permission);
        if (asked == null || !Arrays.asList(asked.requestedPermissions).contains(permission)) return "";
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(asked.requestedPermissions[i]);
        ShadowActivity.PermissionsRequest request = asked;
        asked = null;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
        return "";
    }

    /** Answers the consent screen that the app started for a result, as Android delivers it. */
    String consent(boolean approve) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null || request == answered) return "no consent asked";
        answered = request;
        Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        shadowOf(activity).callOnActivityResult(request.requestCode, approve ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                approve ? new Intent().putExtras(screen) : null);
        settle();
        return "";
    }

    /** A mail app's notification, posted now, as Android hands it to the bound listener. */
    String notify(String[] p) {
        if (alerts == null) return "no listener bound";
        Notification item = new Notification.Builder(app, "mail").setContentTitle(p[1]).setContentText(p[2])
                .setCategory(Notification.CATEGORY_EMAIL).setSmallIcon(R.drawable.icon).build();
        alerts.onNotificationPosted(new StatusBarNotification(p[0], p[0], ++posted, null, Process.myUid(), 0, item,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        return "";
    }

    /** Answers the pending open-document request with content URIs for the chosen files. */
    String pick(String[] files) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null) return "no picker open";
        ClipData chosen = null;
        for (String name : files) {
            File file = new File(name);
            Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(file.getName()));
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try { return new FileInputStream(file); } catch (FileNotFoundException e) { throw new UncheckedIOException(e); }
            });
            if (chosen == null) chosen = ClipData.newRawUri("", uri); else chosen.addItem(new ClipData.Item(uri));
        }
        Intent result = new Intent();
        result.setClipData(chosen);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
        settle();
        return "";
    }

    /** Fills the shown dialog's spinners and text fields in order, then presses a button. */
    String dialog(String rest) throws Exception {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (shown == null || !shown.isShowing()) return "no dialog shown";
        int split = rest.lastIndexOf(' ');
        JSONArray values = new JSONArray(rest.substring(0, split));
        List<View> fields = new ArrayList<>();
        fields(shown.getWindow().getDecorView(), fields);
        for (int i = 0; i < Math.min(values.length(), fields.size()); i++) {
            if (fields.get(i) instanceof EditText) { ((EditText) fields.get(i)).setText(values.getString(i)); continue; }
            Spinner spinner = (Spinner) fields.get(i);
            for (int k = 0; k < spinner.getCount(); k++)
                if (String.valueOf(spinner.getItemAtPosition(k)).equals(values.getString(i))) spinner.setSelection(k);
        }
        shown.getButton(rest.endsWith("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return "";
    }

    static void fields(View view, List<View> out) {
        if (view instanceof EditText || view instanceof Spinner) out.add(view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
    }

    /** The microphone hears the file's samples, then nothing. */
    static void microphone(String name) throws Exception {
        ByteBuffer samples = ByteBuffer.wrap(Files.readAllBytes(new File(name).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, samples.remaining() / 2);
                for (int i = 0; i < n; i++) data[offset + i] = samples.getShort();
                return n;
            }
        });
    }

    /** Runs what Android would: the main looper's tasks and the services the app started. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(EngineService.class.getName()))
                Robolectric.buildService(EngineService.class, intent).create().startCommand(0, ++services);
            else System.out.println("  service " + intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no task, mail load or recording runs, for at most two minutes. */
    void idle() throws Exception {
        long until = System.currentTimeMillis() + 120_000;
        do pause(50); while ((app.busy || Inbox.state().split("\\|")[1].equals("true") || activity.recording)
                && System.currentTimeMillis() < until);
        pause(50);
    }

    /** Lets real time pass on the phone's clock too, so the app's timings measure the work. */
    void pause(long ms) throws Exception {
        long last = System.nanoTime(), end = last + ms * 1_000_000;
        while (last < end) {
            Thread.sleep(1);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            settle();
        }
    }

    void report(String answer) throws Exception {
        if (!answer.isEmpty()) System.out.println("  answer: " + answer);
        if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        String said = String.join(" / ", shadowOf(activity.speech).getSpokenTextList());
        if (!said.equals(spoken)) System.out.println("  spoken: " + said.substring(Math.min(spoken.length(), said.length())));
        spoken = said;
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            System.out.println("  dialog: " + shadowOf(latest).getTitle() + " — " + shadowOf(latest).getMessage());
            dialog = latest;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != seen) {
            seen = request;
            if (asked == null) asked = request;
            System.out.println((asked == request ? "  permission asked: " : "  permission request dropped, one is pending: ")
                    + String.join(", ", request.requestedPermissions));
        }
        Intent opened = shadowOf(activity).peekNextStartedActivity();
        if (opened != null && !Intent.ACTION_OPEN_DOCUMENT.equals(opened.getAction()))
            System.out.println("  opened: " + shadowOf(activity).getNextStartedActivity().getAction());
        String now = bridge(activity).state();
        if (!now.equals(state)) System.out.println("  state: " + now);
        state = now;
    }
}
