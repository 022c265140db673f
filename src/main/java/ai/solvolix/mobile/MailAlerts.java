/*
 * Collects mail-app notifications posted since local midnight and builds a summary of them on
 * request, keeping everything in memory only. When the listener connects, it sets the shared
 * connected flag, schedules a cleanup at the next midnight and replays the currently active
 * notifications through the same posting path. Each accepted alert is stored in a static
 * insertion-ordered map guarded by the class lock, and that map is cleared whenever the listener
 * disconnects or is destroyed. Other code calls enabled, reconnect and summary without an
 * instance, so all state they read is static.
 */
package ai.solvolix.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;

/** Keeps today's alerts from supported mail apps in memory only. */
public final class MailAlerts extends NotificationListenerService {
    /**
     * Keys join package, sender and subject with newlines, so a repeated alert replaces its older
     * entry; iteration order is oldest first, which the 100-entry eviction relies on.
     */
    private static final LinkedHashMap<String, Briefing.Mail> today = new LinkedHashMap<>();
    /**
     * Volatile so the lock-free checks in reconnect and onNotificationPosted see resets at once;
     * the value is checked again under the class lock before the map is written.
     */
    private static volatile boolean connected;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Access is granted per component, so the check names this service class.
     */
    static boolean enabled(Context context) {
        return context.getSystemService(NotificationManager.class).isNotificationListenerAccessGranted(
                new ComponentName(context, MailAlerts.class));
    }

    /**
     * Drops entries posted before today's local midnight, and entries more than one minute in the
     * future, which can appear after the clock moves back; it is synchronized on the class like
     * every other map access.
     */
    private static synchronized void expire() {
        long midnight = Briefing.midnight(LocalDate.now(), ZoneId.systemDefault());
        today.values().removeIf(mail -> mail.time < midnight || mail.time > System.currentTimeMillis() + 60_000L);
    }

    /**
     * Clearing the handler first leaves a single pending cleanup, which reschedules itself for the
     * following midnight each time it runs.
     */
    private void scheduleCleanup() {
        handler.removeCallbacksAndMessages(null);
        long midnight = Briefing.midnight(LocalDate.now().plusDays(1), ZoneId.systemDefault());
        // The 1-second floor stops a delay of zero or below from spinning when midnight has just
        // passed.
        handler.postDelayed(() -> { expire(); scheduleCleanup(); },
                Math.max(1_000L, midnight - System.currentTimeMillis()));
    }

    /**
     * A rebind is requested only when access is granted but no connection is live.
     */
    static void reconnect(Context context) {
        if (!connected && enabled(context)) requestRebind(new ComponentName(context, MailAlerts.class));
    }

    @Override public void onListenerConnected() {
        connected = true; scheduleCleanup();
        // The replay uses onNotificationPosted, so old alerts pass the same filters as new ones.
        try {
            StatusBarNotification[] active = getActiveNotifications();
            if (active != null) for (StatusBarNotification item : active) onNotificationPosted(item);
        } catch (SecurityException ignored) {
            reset();
        }
    }
    /**
     * Losing the connection discards all stored alerts instead of letting them go stale.
     */
    @Override public void onListenerDisconnected() { reset(); }
    @Override public void onDestroy() { reset(); super.onDestroy(); }
    /**
     * The flag and the map change together under the class lock, so a concurrent post cannot add
     * to a map that was just cleared.
     */
    private void reset() { handler.removeCallbacksAndMessages(null); synchronized (MailAlerts.class) { connected = false; today.clear(); } }

    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        // Skips alerts from other user profiles and from packages that Briefing does not support.
        if (!connected || sbn == null || !android.os.Process.myUserHandle().equals(sbn.getUser()) ||
                !Briefing.supported(sbn.getPackageName())) return;
        try {
            Notification item = sbn.getNotification();
            // Group summaries, ongoing events and secret-visibility alerts are dropped, as is any
            // category except email, message or none.
            if (item == null || item.extras == null || (item.flags & (Notification.FLAG_GROUP_SUMMARY |
                    Notification.FLAG_ONGOING_EVENT)) != 0 ||
                    item.visibility == Notification.VISIBILITY_SECRET ||
                    !(item.category == null || Notification.CATEGORY_EMAIL.equals(item.category) ||
                            Notification.CATEGORY_MESSAGE.equals(item.category))) return;
            long posted = sbn.getPostTime();
            // Replayed alerts from before today's midnight are ignored.
            if (posted < Briefing.midnight(LocalDate.now(), ZoneId.systemDefault())) return;
            String from = Briefing.clean(item.extras.getCharSequence(Notification.EXTRA_TITLE), 70);
            String subject = Briefing.clean(item.extras.getCharSequence(Notification.EXTRA_TEXT), 160);
            // The expanded text is used only when the short text cleans to empty.
            if (subject.isEmpty()) subject = Briefing.clean(item.extras.getCharSequence(Notification.EXTRA_BIG_TEXT), 160);
            if (from.isEmpty() || subject.isEmpty()) return;
            NotificationListenerService.Ranking ranking = new NotificationListenerService.Ranking();
            // Counts as important only when a ranking exists for this key and its importance is
            // high or above.
            boolean important = getCurrentRanking().getRanking(sbn.getKey(), ranking) &&
                    ranking.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
            int priority = Briefing.priority(from, subject, important);
            // A negative priority from Briefing means the alert is skipped.
            if (priority < 0) return;
            synchronized (MailAlerts.class) {
                // Checked again because reset may have run between the first check and taking the
                // lock.
                if (!connected) return;
                expire();
                String key = sbn.getPackageName() + '\n' + from + '\n' + subject;
                // Removing before putting moves a repeated key to the newest position; for
                // example, the 101st distinct entry evicts the oldest one.
                today.remove(key); today.put(key, new Briefing.Mail(from, subject, priority, posted));
                while (today.size() > 100) today.remove(today.keySet().iterator().next());
            }
        } catch (RuntimeException ignored) {
            // Malformed notifications are skipped.
        }
    }

    /**
     * The ru flag picks Russian messages; missing access and a not-yet-connected listener each
     * return a fixed hint instead of a summary.
     */
    static String summary(Context context, boolean ru) {
        if (!enabled(context))
            return ru ? "Чтобы проверить почту, разрешите доступ к уведомлениям."
                    : "Allow notification access to check email alerts.";
        synchronized (MailAlerts.class) {
            if (!connected)
                return ru ? "Уведомления почты пока недоступны. Повторите запрос."
                        : "Email alerts are not connected yet. Try again shortly.";
            expire();
            return Briefing.mailSummary(today.values(), ru);
        }
    }
}
