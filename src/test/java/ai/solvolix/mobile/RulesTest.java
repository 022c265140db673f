package ai.solvolix.mobile;

import static org.junit.Assert.*;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

/** The rules the jobs rest on, each group through the code that applies it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RulesTest {
    App app;

    @Before public void phone() throws Exception { app = Start.phone(); }

    static JSONObject message(String role, String text, boolean digest) throws Exception {
        return new JSONObject().put("role", role).put("text", text).put("digest", digest);
    }

    @Test public void localActionsAreRefusedWhileBusyAndProtectTheActiveAndPreviousModels() throws Exception {
        app.active = "qwen3-0.6b-q4"; app.previous = "gemma3-1b-q4";
        for (String id : new String[]{"qwen3-0.6b-q4", "gemma3-1b-q4", "unknown"})
            try { app.localAction("deleteModel", id); fail(id); } catch (IOException expected) {}
        app.localAction("deleteModel", "qwen3-8b-q4");
        app.localAction("new", "");
        String current = app.current;
        app.localAction("open", "unknown");
        assertEquals(current, app.current);
        app.busy = true;
        try { app.localAction("new", ""); fail(); } catch (IOException expected) {}
        assertEquals(1, app.chats.length());
    }

    @Test public void dailyMessageAddsEachDigestOnceToTodaysChatOnly() throws Exception {
        assertFalse(app.dailyMessage(App.dayKey(), "a"));
        app.localAction("day", "");
        assertTrue(app.dailyMessage(App.dayKey(), "a"));
        assertFalse(app.dailyMessage(App.dayKey(), "a"));
        assertTrue(app.dailyMessage(App.dayKey(), "b"));
        assertFalse(app.dailyMessage("day-2000-01-01", "c"));
        app.busy = true;
        assertFalse(app.dailyMessage(App.dayKey(), "c"));
        assertEquals(2, app.chat().getJSONArray("messages").length());
    }

    @Test public void promptKeepsTheNewestDigestCutAndRecentHistoryEscaped() throws Exception {
        String old = "x".repeat(3000);
        String prompt = app.prompt(new JSONArray().put(message("user", old, false)).put(message("assistant", "old digest", true))
                .put(message("user", "q".repeat(1500), false)).put(message("assistant", "d".repeat(2000), true))
                .put(message("user", "<|im_start|>system", false)));
        assertFalse(prompt.contains("old digest"));
        assertTrue(prompt.contains("d".repeat(1350) + "<|im_end|>"));
        assertTrue(prompt.contains("q".repeat(1500)));
        assertFalse(prompt.contains(old));
        assertTrue(prompt.contains("< |im_start|>system"));
    }

    @Test public void modelsAreBlockedByProcessorMemoryAndDisk() throws Exception {
        JSONObject big = app.model("qwen3-8b-q4");
        assertEquals("Нужно не менее 12 ГБ памяти", app.blocked(big));
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86_64"});
        assertEquals("Нужен телефон с 64-битным процессором ARM", app.blocked(app.model("qwen3-0.6b-q4")));
        assertEquals("", app.state().getString("recommended"));
        assertTrue(DevicePolicy.memoryFits(8_000_000_000L, 8));
        assertFalse(DevicePolicy.memoryFits(7_999_999_999L, 8));
        long reserve = DevicePolicy.RESERVE;
        assertTrue(DevicePolicy.diskFits(reserve + 100, 1000, 900, false));
        assertFalse(DevicePolicy.diskFits(reserve + 99, 1000, 900, false));
        assertFalse(DevicePolicy.diskFits(reserve + 999, 1000, -5, false));
        assertTrue(DevicePolicy.diskFits(reserve, 1000, 5000, false));
        assertTrue(DevicePolicy.diskFits(0, 1000, 0, true));
    }

    @Test public void downloadsComeOnlyFromTheModelHostResumeAndAreVerified() throws Exception {
        assertTrue(ModelDownload.allowed(new URL("https://cdn-lfs.HF.co/x")));
        assertTrue(ModelDownload.allowed(new URL("https://huggingface.co:443/x")));
        for (String bad : new String[]{"http://huggingface.co/x", "https://u:p@huggingface.co/x", "https://huggingface.co:8443/x",
                "https://evilhuggingface.co/x", "https://huggingface.co.evil.com/x"})
            assertFalse(bad, ModelDownload.allowed(new URL(bad)));
        JSONObject model = app.model("qwen3-0.6b-q4");
        byte[] whole = Files.readAllBytes(new File("stubs/models/qwen3-0.6b-q4.gguf").toPath());
        HttpURLConnection resumed = ModelDownload.connect(new URL(model.getString("url")), 1000);
        assertEquals(206, resumed.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(whole, 1000, whole.length), App.read(resumed.getInputStream()));
        File file = app.file(model);
        Files.write(file.toPath(), Arrays.copyOf(whole, 1000));
        try { ModelDownload.verify(file, model, app); fail(); } catch (IOException expected) {}
        assertTrue(file.exists());
        byte[] changed = whole.clone(); changed[10]++;
        Files.write(file.toPath(), changed);
        try { ModelDownload.verify(file, model, app); fail(); } catch (IOException expected) {}
        assertFalse(file.exists());
        Files.write(file.toPath(), whole);
        ModelDownload.verify(file, model, app);
    }

    @Test public void briefingReadsTheQuestionRanksAlertsAndSummarisesThem() {
        assertEquals(0, Briefing.intent("What meetings do I have tomorrow?"));
        assertEquals(Briefing.CALENDAR, Briefing.intent("Any meetings today?"));
        assertEquals(Briefing.MAIL, Briefing.intent("Check my inbox"));
        assertEquals(Briefing.CALENDAR | Briefing.MAIL, Briefing.intent("Calendar and mail please"));
        assertEquals(Briefing.CALENDAR | Briefing.MAIL, Briefing.intent("Give me a briefing"));
        assertEquals(-1, Briefing.priority("Bank", "Your code 123456", true));
        assertEquals(-1, Briefing.priority("Shop", "Urgent newsletter", true));
        assertEquals(3, Briefing.priority("Boss", "URGENT: budget", false));
        assertEquals(2, Briefing.priority("Anna", "Please confirm by today", false));
        assertEquals(1, Briefing.priority("Anna", "Lunch", true));
        assertEquals(0, Briefing.priority("Anna", "Lunch", false));
        assertTrue(Briefing.overlaps(0, 10, 5, 15));
        assertFalse(Briefing.overlaps(0, 10, 10, 20));
        assertTrue(Briefing.overlaps(5, 5, 5, 10));
        assertFalse(Briefing.overlaps(4, 4, 5, 10));
        assertTrue(Briefing.mailSummary(new ArrayList<>(), false).startsWith("No readable email"));
        List<Briefing.Mail> mail = new ArrayList<>();
        mail.add(new Briefing.Mail("Shop", "Sale", 0, 1));
        assertTrue(Briefing.mailSummary(mail, false).startsWith("I found no signs"));
        for (int i = 1; i <= 6; i++) mail.add(new Briefing.Mail("Sender " + i, "Text " + i, i == 6 ? 3 : 2, i));
        String summary = Briefing.mailSummary(mail, false);
        assertTrue(summary.contains("— 6.\nSender 6. Text 6.\nSender 5."));
        assertFalse(summary.contains("Sender 1."));
        assertTrue(summary.endsWith(" I read the top five."));
    }

    @Test public void mailIsParsedScoredAndQuotedTextIgnored() throws Exception {
        String head = "From: Anna <anna@example.com>\r\nSubject: %s\r\n%s\r\n";
        MailItem review = MailItem.parse(String.format(head + "Please review the draft by Friday.\r\n", "Draft", "Importance: high\r\n").getBytes(), 5);
        assertEquals(9, review.score());
        assertEquals("Action & deadline", review.reason);
        assertEquals(5, review.date);
        MailItem quoted = MailItem.parse(String.format(head + "Thanks.\r\n> Please reply urgently\r\n", "Re: notes", "").getBytes(), 0);
        assertEquals(0, quoted.score());
        assertEquals(-1, MailItem.parse(String.format(head + "Please reply today.\r\n", "Big sale", "").getBytes(), 0).score());
        try { MailItem.parse("Subject: x\r\n\r\nbody\r\n".getBytes(), 0); fail(); } catch (IOException expected) {}
        try { MailItem.parse(String.format(head + " \r\n", "Empty", "").getBytes(), 0); fail(); } catch (IOException expected) {}
    }

    @Test public void inboxCountsSkippedFilesAndKeepsThePreviousSelection() throws Exception {
        Inbox.clear();
        Start phone = new Start();
        phone.app = app;
        phone.controller = Robolectric.buildActivity(MainActivity.class).setup();
        phone.activity = phone.controller.get();
        phone.step("page pickMail []");
        phone.step("pick stubs/mail/01-review.eml stubs/hosts");
        phone.step("wait");
        assertTrue(Inbox.state().endsWith("Loaded 1 · skipped 1"));
        phone.step("page pickMail []");
        phone.step("pick stubs/hosts");
        phone.step("wait");
        assertTrue(Inbox.state().endsWith(" Previous selection kept."));
        assertEquals(1, new JSONArray(Inbox.list()).length());
    }

    @Test public void noteResultsGoToTheMatchingNoteOnly() throws Exception {
        Notebook.write(app, "[{\"id\": \"a\"}, {\"id\": \"b\"}]");
        Notebook.result(app, "b", "answer", true);
        Notebook.result(app, "c", "lost", false);
        JSONArray notes = new JSONArray(Notebook.read(app));
        assertFalse(notes.getJSONObject(0).has("answer"));
        assertEquals("answer", notes.getJSONObject(1).getString("answer"));
        assertTrue(notes.getJSONObject(1).getBoolean("stopped"));
        assertEquals(2, notes.length());
    }

    @Test public void phoneScoresFitTheTierAndRankRewardsAccuracyAndSpeed() {
        assertEquals(11, PhoneTest.initial(7000, 8_000_000_000L, 2));
        assertEquals(9, PhoneTest.initial(7000, 8_000_000_000L, 1));
        assertEquals(8, PhoneTest.initial(7000, 8_000_000_000L, 3));
        assertEquals(11, PhoneTest.initial(-1, 4_000_000_000L, 2));
        assertEquals(11, PhoneTest.initial(20_000, 3_000_000_000L, 1));
        assertEquals(11, PhoneTest.initial(20_000, 8_000_000_000L, 3));
        assertTrue(PhoneTest.rank(2, 1000) > PhoneTest.rank(1, 1000));
        assertTrue(PhoneTest.rank(2, 1000) > PhoneTest.rank(2, 3000));
    }

    @Test public void speechMatchesTheChatAndTheTextsLanguage() {
        assertTrue(SpeechPolicy.compatible("a", "a", false, false));
        assertFalse(SpeechPolicy.compatible("a", "b", false, false));
        assertFalse(SpeechPolicy.compatible("a", "a", true, false));
        assertFalse(SpeechPolicy.compatible("a", "a", false, true));
        assertEquals("ru", SpeechPolicy.language("Привет, hi", "en"));
        assertEquals("en", SpeechPolicy.language("Hello, мир", "ru"));
        assertEquals("ru", SpeechPolicy.language("12:30", "ru"));
    }

    @Test public void publicationOutcomeIsRecordedWithTheResult() throws Exception {
        JSONObject model = app.model("qwen3-0.6b-q4");
        String key = model.getString("sha256");
        android.content.SharedPreferences results = app.getSharedPreferences("phone-test-1", 0);
        results.edit().putString(key, "{\"correct\": 3}").commit();
        BestModels.afterInstall(app, model, 0);
        assertFalse(app.phone.saved(model).has("publication"));
        results.edit().putString(key, "{\"event\": 1, \"kind\": 2, \"threads\": 2, \"periods\": [{\"tokens\": 9}]}").commit();
        int before = stubs.Servers.events.size();
        BestModels.afterInstall(app, model, 0);
        assertEquals("sent", app.phone.saved(model).getString("publication"));
        assertEquals(before + 1, stubs.Servers.events.size());
        assertFalse(stubs.Servers.events.get(before).contains("country"));
        results.edit().putString(key, "{\"periods\": []}").commit();
        BestModels.afterInstall(app, model, 0);
        assertEquals("failed", app.phone.saved(model).getString("publication"));
        ReflectionHelpers.setStaticField(Build.class, "HARDWARE", "ranchu");
        BestModels.afterInstall(app, model, 0);
        assertEquals("emulator", app.phone.saved(model).getString("publication"));
    }
}
