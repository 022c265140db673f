/*
 * Helpers for a daily briefing: detecting whether a request asks about calendar, mail or both,
 * scoring email notifications for urgency, and summarising the important ones. It also supplies
 * text cleaning, day-boundary and interval-overlap checks, and a fixed allowlist of mail app
 * packages. Each check is stateless; matching runs on lowercased text against unanchored Russian
 * and English keyword regexes.
 */
package ai.solvolix.mobile;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class Briefing {
    static final int CALENDAR = 1;
    static final int MAIL = 2;

    /**
     * Returns a bitmask of CALENDAR and MAIL. For example, "check my inbox and calendar" gives 3.
     */
    static int intent(String text) {
        String value = text.toLowerCase(Locale.ROOT);
        // Any relative-day word wins before the other checks, so "meetings tomorrow" returns 0
        // rather than CALENDAR.
        if (matches(value, "tomorrow|yesterday|next week|завтра|вчера|следующ.{1,3} недел"))
            return 0;
        int out = 0;
        if (matches(value,
                "календар|расписан|встреч|план[а-я]*|дела|событи|совещан|calendar|agenda|schedule|meeting|appointment|event|plans|on my plate"))
            out |= CALENDAR;
        if (matches(value,
                "почт|писем|письм|имейл|мейл|пишут|mail|inbox|messages?"))
            out |= MAIL;
        // Generic briefing phrases count only when no specific keyword matched, and then they
        // select both sources.
        if (out == 0 && matches(value,
                "сводк|обзор дня|мой день|что у меня сегодня|briefing|my day|what.s on today"))
            out = CALENDAR | MAIL;
        return out;
    }

    private static boolean matches(String value, String pattern) {
        // Uses find, so a match anywhere in the text counts; the pattern is compiled again on
        // every call.
        return Pattern.compile(pattern).matcher(value).find();
    }

    static long midnight(LocalDate date, ZoneId zone) {
        // Epoch milliseconds at the first instant of the date in the given zone.
        return date.atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /**
     * Collapses each run of whitespace, control and format characters into one space and trims the
     * ends. Text longer than maximum is cut and gets an ellipsis, so the result can be maximum + 1
     * characters long. Null yields an empty string.
     */
    static String clean(CharSequence value, int maximum) {
        if (value == null) return "";
        String out = value.toString()
                .replaceAll("[\\p{Cf}\\p{Cc}\\s]+", " ").trim();
        return out.length() > maximum ? out.substring(0, maximum) + "…" : out;
    }

    static boolean supported(String pack) {
        // Exact, case-sensitive package names only; a null argument throws, as a String switch
        // does.
        switch (pack) {
            case "ch.protonmail.android", "com.google.android.gm",
                 "com.samsung.android.email.provider", "net.thunderbird.android",
                 "com.readdle.spark", "com.microsoft.office.outlook",
                 "ru.mail.mailapp", "ru.yandex.mail", "com.fsck.k9" -> {
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Scores -1, 0, 1, 2 or 3, testing the -1 patterns first, so they override urgency words. For
     * example, "urgent: code 123456" scores -1 because of the 4 to 8 digit number.
     */
    static int priority(String sender, String subject, boolean important) {
        String value = (sender + " " + subject).toLowerCase(Locale.ROOT);
        if (matches(value,
                "\\b(otp|pin|2fa|password|passcode|verification code|login code|security code"
                        + "|код|пароль|пароля)\\b|\\b\\d{4,8}\\b|unsubscribe|newsletter"
                        + "|отписаться|рассылк|скидк|распродаж|% off|промокод|не срочн"
                        + "|неважн|not important|not urgent|non-urgent"))
            return -1;
        if (matches(value, "срочн|важн|important|дедлайн|критич|требуется ответ"
                + "|urgent|asap|action required|deadline|overdue|critical"))
            return 3;
        if (matches(value, "сегодня|до конца дня|срок|подтверди|согласов|на подпись|оплат"
                + "|перенос|отмен[а-я]* встреч|today|by eod|please reply|approval"
                + "|signature|invoice|reschedul|cancelled|canceled|payment due|please confirm"))
            return 2;
        // With no keyword match, the important flag alone decides between 1 and 0.
        return important ? 1 : 0;
    }

    static String mailSummary(Collection<Mail> entries, boolean russian) {
        List<Mail> important = new ArrayList<>();
        for (Mail entry : entries) if (entry.score > 0) important.add(entry);
        // Reversing the whole comparator puts the highest score first and, among equal scores, the
        // latest time first.
        important.sort(Comparator.comparingInt((Mail entry) -> entry.score)
                .thenComparingLong(entry -> entry.time).reversed());
        if (entries.isEmpty())
            return russian ? "За сегодня нет доступных уведомлений с текстом письма. "
                    + "Весь ящик я не вижу."
                    : "No readable email alerts today. I can only see notifications, not the full inbox.";
        if (important.isEmpty())
            return russian
                    ? "В доступных уведомлениях за сегодня я не нашёл признаков срочности."
                    : "I found no signs of urgency in today's available email alerts.";
        StringBuilder out = new StringBuilder(russian
                ? "Похоже, эти письма важны. Уведомлений за сегодня"
                : "Potentially important email alerts today");
        // The count covers every important alert, even though at most five are listed.
        out.append(" — ").append(important.size()).append(".");
        for (int i = 0; i < Math.min(5, important.size()); i++) {
            Mail entry = important.get(i);
            out.append("\n").append(entry.sender).append(". ")
                    .append(entry.preview).append(".");
        }
        if (important.size() > 5)
            out.append(russian ? " Прочитал первые пять." : " I read the top five.");
        return out.toString();
    }

    static boolean overlaps(long startA, long endA, long startB, long endB) {
        // Treats intervals as half-open. A zero-length A also counts when it sits exactly at
        // startB: A=[5,5] and B=[5,20] give true even though endA > startB is false.
        return startA < endB && (endA > startB || (startA == endA && startA >= startB));
    }

    /**
     * One mail notification; score orders the summary, and only scores above 0 are listed, with
     * time breaking ties.
     */
    static final class Mail {
        final String sender;
        final String preview;
        final int score;
        final long time;

        Mail(String sender, String preview, int score, long time) {
            this.sender = sender;
            this.preview = preview;
            this.score = score;
            this.time = time;
        }
    }
}
