/*
 * Turns raw MIME bytes into a scored mail record using JavaMail. parse reads the first sender, the
 * subject and the importance headers, text walks the part tree recursively to extract readable
 * body text, and bounded caps every byte stream it reads. The constructor then matches regex
 * signals against the subject and the unquoted part of the body to derive a priority, an English
 * and a Russian reason, and a short excerpt. The flagged field is the only mutable state, and
 * score combines it with the fixed priority.
 */
package ai.solvolix.mobile;

import android.text.Html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/** Priority metadata parsed from a single mail message. */
final class MailItem {
    /**
     * Size cap of 2 MiB that applies both to one part's byte stream and to accumulated multipart
     * text.
     */
    static final int MAX = 2 * 1024 * 1024;
    private static final Pattern SECRET = Pattern.compile("(?iu)\\b(otp|passcode|two.factor|2fa|пароль|код входа|код подтверждения|verification code|security code|one.time|login code)\\b");
    private static final Pattern AD = Pattern.compile("(?iu)\\b(newsletter|sale|promo|discount|рассылк\\p{L}*|скидк\\p{L}*|распродаж\\p{L}*)\\b|% off");
    private static final Pattern DUE = Pattern.compile("(?iu)deadline|overdue|by (?:mon|tue|wed|thu|fri|sat|sun|tomorrow|noon|[0-9])|today|сегодня|до конца дня|до (?:завтра|[0-9]|понедельника|пятницы)|дедлайн|срок|просроч");
    private static final Pattern ACTION = Pattern.compile("(?iu)need your|please (?:review|reply|confirm|send|sign|approve|pay)|action required|requires your|can you|approval|подпиш|подписать|подтвер|согласу|согласов|ответьте|оплатить|пришлите|прошу|нужен ответ");
    private static final Pattern ALERT = Pattern.compile("(?iu)urgent|asap|critical|cancelled|canceled|rescheduled|срочно|критич|перенес|отменено|отмена встречи");

    /**
     * The reason strings are chosen in the same order of precedence in both languages.
     */
    final String from, subject, body, excerpt, reason, reasonRu;
    final long date; final int priority; boolean flagged;
    /**
     * Being flagged lifts the score to at least 3, even for a filtered item at -1.
     */
    int score() { return flagged ? Math.max(3, priority) : priority; }

    MailItem(String from, String subject, String text, long date, boolean senderPriority) {
        this.from = Briefing.clean(from, 110); this.subject = Briefing.clean(subject, 200);
        this.body = text.trim(); this.date = date;
        // With (?m) the split happens at the first line that starts with a quote marker or a reply
        // header, and the limit of 2 keeps only the text before it.
        String trusted = text.split("(?im)^(?:>+|On .+ wrote:|От: |From: |-{2,} ?Original Message)", 2)[0];
        String signals = subject + '\n' + trusted;
        boolean action = ACTION.matcher(signals).find(), due = DUE.matcher(signals).find(), alert = ALERT.matcher(signals).find();
        // Only the text before any quoted thread counts towards the signals.
        boolean filtered = SECRET.matcher(signals).find() || AD.matcher(subject).find() ||
                Pattern.compile("(?iu)no action (?:is )?(?:needed|required)|not urgent|не срочно|ответ не требуется").matcher(signals).find();
        // Example: a high-importance sender whose text asks for a review by Friday scores 3 + 4 +
        // 2 = 9; secret-code words anywhere, advertising words in the subject, or an explicit
        // no-action phrase force -1.
        priority = filtered ? -1 : (senderPriority ? 3 : 0) + (action ? 4 : 0) + (due ? 2 : 0) + (alert ? 4 : 0);
        // Action outranks alert, which outranks sender priority, which outranks a date.
        reason = filtered ? "Filtered" : action ? (due ? "Action & deadline" : "Action requested") :
                alert ? "Urgent change" : senderPriority ? "Sender priority" : due ? "Date mentioned" : "Other";
        reasonRu = filtered ? "Отфильтровано" : action ? (due ? "Действие и срок" : "Нужен ответ") :
                alert ? "Срочное изменение" : senderPriority ? "Приоритет отправителя" : due ? "Указана дата" : "Прочее";
        // With neither action nor alert, the deadline pattern picks the excerpt position, and with
        // no match at all it starts at 0.
        Pattern focus = action ? ACTION : alert ? ALERT : DUE;
        Matcher m = focus.matcher(trusted);
        // The window starts 42 characters before the match and ends 40 later, so a match at 100
        // gives start 58 and end 98.
        int start = 0; if (m.find()) start = Math.max(0, m.start() - 42);
        int end = Math.min(trusted.length(), start + 40);
        // Looks back from the window end for the last sentence break or line break.
        int period = trusted.lastIndexOf(". ", end), line = trusted.lastIndexOf('\n', end);
        int cut = Math.max(period, line);
        // If that break falls inside the window, for example a period at 70, the excerpt starts
        // just after it at 71; it runs to the end of the trusted text with a limit of 180.
        excerpt = Briefing.clean(trusted.substring(cut > start && cut < end ? cut + 1 : start), 180);
    }

    /**
     * Reads 8 KiB at a time and throws once the total would pass MAX; the try block closes the
     * stream, and a null stream throws.
     */
    static byte[] bounded(InputStream input) throws IOException {
        if (input == null) throw new IOException();
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1;) {
                if (out.size() + n > MAX) throw new IOException("size");
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
    }

    static String text(Part part, int depth) throws Exception {
        // The recursion stops past depth 8; attachments and any part with a file name give empty
        // text.
        if (depth > 8 || "attachment".equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null) return "";
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            // More than 100 children makes the whole parse fail rather than being truncated.
            if (mp.getCount() > 100) throw new IOException();
            boolean alternative = part.isMimeType("multipart/alternative");
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart child = mp.getBodyPart(i);
                String childText = text(child, depth + 1);
                if (childText.trim().isEmpty()) continue;
                // In an alternative group, the first non-empty plain-text child is returned
                // straight away, even after an HTML child was kept.
                if (alternative && child.isMimeType("text/plain")) return childText;
                // Otherwise an alternative group keeps only its first non-empty child, while other
                // multipart types join every non-empty child with newlines.
                if (!alternative || value.length() <= 0) {
                    value.append(childText).append('\n');
                    if (value.length() > MAX) throw new IOException();
                }
            }
            return value.toString();
        }
        if (part.isMimeType("text/plain") || part.isMimeType("text/html")) {
            ContentType type = new ContentType(part.getContentType());
            String charset = type.getParameter("charset");
            // A missing charset defaults to UTF-8; a named one is mapped from its MIME name to a
            // Java charset name.
            String raw = new String(bounded(part.getInputStream()), charset == null ? "UTF-8" : MimeUtility.javaCharset(charset));
            // Script and style blocks are stripped before the HTML is turned into text.
            if (part.isMimeType("text/html")) {
                // The backreference removes only matching script or style pairs before compact
                // HTML conversion.
                String inert = raw.replaceAll("(?is)<(script|style)\\b[^>]*>.*?</\\1>", " ");
                return Html.fromHtml(inert, Html.FROM_HTML_MODE_COMPACT).toString();
            }
            return raw;
        }
        // Types other than plain text or HTML give no text.
        return "";
    }

    static MailItem parse(byte[] bytes, long localTime) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(bytes));
        Address[] from = m.getFrom(); String subject = m.getSubject();
        // A message without a From address is rejected.
        if (from == null || from.length == 0) throw new IOException();
        // Internet addresses are shown in Unicode form; other address types use their string form.
        String addr = from[0] instanceof InternetAddress ? ((InternetAddress) from[0]).toUnicodeString() : from[0].toString();
        String text = text(m, 0);
        // Empty bodies and bodies over 120,000 characters are rejected.
        if (text.trim().isEmpty() || text.length() > 120_000) throw new IOException();
        Date date = m.getSentDate();
        // A non-zero local time wins over the Date header, and if both are missing the time is 0.
        long time = localTime != 0 ? localTime : date != null ? date.getTime() : 0;
        // A missing X-Priority header becomes the string "null", which does not start with "1", so
        // only Importance high or X-Priority 1 sets the senderPriority argument.
        return new MailItem(addr, subject == null ? "" : subject, text, time,
                "high".equalsIgnoreCase(m.getHeader("Importance", null)) || String.valueOf(m.getHeader("X-Priority", null)).startsWith("1"));
    }
}
