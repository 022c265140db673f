package ai.solvolix.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 13 of the app, each run the way the start command's host runs it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class JobsTest {
    final Start phone = new Start();

    @Before public void open() throws Exception {
        Inbox.clear();
        phone.app = Start.phone();
        phone.controller = Robolectric.buildActivity(MainActivity.class).setup();
        phone.activity = phone.controller.get();
    }

    @After public void close() { System.clearProperty("stubs.gmail.token"); System.clearProperty("stubs.gmail.consent"); }

    /** The smallest model, placed as an earlier install left it. */
    void installed() throws Exception {
        Files.copy(new File("stubs/models/qwen3-0.6b-q4.gguf").toPath(), new File(phone.app.modelsDir, "qwen3-0.6b-q4.gguf").toPath(), StandardCopyOption.REPLACE_EXISTING);
        phone.app.active = "qwen3-0.6b-q4";
    }

    String last() throws Exception {
        JSONArray messages = phone.app.chat().getJSONArray("messages");
        return messages.getJSONObject(messages.length() - 1).getString("text");
    }

    /** Asks in today's chat and returns all its messages, the briefing's digest among them. */
    String today(String question) throws Exception {
        phone.step("page local [\"day\", \"\"]");
        phone.step("page send " + new JSONArray().put(question));
        phone.step("wait");
        return phone.app.chat().getJSONArray("messages").toString();
    }

    @Test public void installDownloadsVerifiesAndTestsTheModel() throws Exception {
        assertEquals("", phone.step("page install [\"qwen3-0.6b-q4\", false, 0]"));
        phone.step("wait");
        JSONObject model = phone.app.state().getJSONArray("models").getJSONObject(0);
        assertTrue(model.getBoolean("installed"));
        assertEquals("qwen3-0.6b-q4", phone.app.active);
        assertTrue(model.getJSONObject("test").has("periods"));
    }

    @Test public void chatStreamsTheModelsAnswer() throws Exception {
        installed();
        phone.step("page send [\"What is 7 plus 5?\"]");
        phone.step("wait");
        assertEquals("12", last());
    }

    @Test public void briefingAnswersFromTodaysCalendar() throws Exception {
        installed();
        phone.step("grant " + Manifest.permission.READ_CALENDAR);
        phone.step("calendar 0 09:00 10:00 Team standup");
        assertTrue(today("What is on my calendar today?").contains("Team standup"));
    }

    @Test public void briefingAddsNoEmptyDigestWithoutCalendarAccess() throws Exception {
        installed();
        assertFalse(today("What is on my calendar today?").contains("\"digest\":true"));
    }

    @Test public void mailAlertsReachTheBriefing() throws Exception {
        installed();
        assertEquals("false", phone.step("page alerts []"));
        phone.step("notifications on");
        assertEquals("true", phone.step("page alerts []"));
        phone.step("notify com.google.android.gm | Anna Petrova | Urgent: please sign the contract today");
        assertTrue(today("Any important mail today?").contains("Anna Petrova"));
    }

    @Test public void emlFilesArePickedAndListed() throws Exception {
        phone.step("page pickMail []");
        phone.step("pick stubs/mail/01-review.eml stubs/mail/02-outage.eml stubs/mail/03-newsletter.eml");
        phone.step("wait");
        assertTrue(phone.step("page mailState []").contains("3"));
        assertEquals(3, new JSONArray(phone.step("page mailList []")).length());
    }

    @Test public void imapMailIsFetchedFromTheDialog() throws Exception {
        phone.step("page loginMail []");
        phone.step("dialog [\"imap.gmail.com\", \"user@example.com\", \"app-password\"] positive");
        phone.step("wait");
        assertEquals(3, new JSONArray(phone.step("page mailList []")).length());
    }

    @Test public void gmailIsRefusedWithoutATokenAndReadWithOne() throws Exception {
        phone.step("page gmail []");
        phone.step("wait");
        assertEquals(0, new JSONArray(phone.step("page mailList []")).length());
        phone.step("set stubs.gmail.token token-for-this-run");
        phone.step("page gmail []");
        phone.step("wait");
        assertEquals(3, new JSONArray(phone.step("page mailList []")).length());
    }

    @Test public void gmailConsentDeniedGivesTheNoticeAndApprovedReads() throws Exception {
        phone.step("set stubs.gmail.token token-for-this-run");
        phone.step("set stubs.gmail.consent true");
        phone.step("page gmail []");
        phone.step("consent deny");
        assertTrue(phone.step("page mailState []").endsWith("|Gmail access unavailable. Check Google consent or use a local .eml file."));
        phone.step("page gmail []");
        phone.step("consent approve");
        phone.step("wait");
        assertEquals(3, new JSONArray(phone.step("page mailList []")).length());
    }

    @Test public void notesAreSavedProcessedAndRefusedWhenMalformed() throws Exception {
        installed();
        String body = "Train at 08:15. Hotel check-in 14:00. Dinner with Anna at 19:30.";
        assertEquals("", phone.step("page saveNotes [[{\"id\": \"n1\", \"title\": \"Trip\", \"body\": \"" + body + "\"}]]"));
        phone.step("page process [\"n1\", \"" + body + "\", \"What time is dinner?\"]");
        phone.step("wait");
        assertFalse(new JSONArray(phone.step("page notes []")).getJSONObject(0).getString("answer").isEmpty());
        assertNotEquals("", phone.step("page saveNotes [\"not json\"]"));
    }

    @Test public void weekListsTomorrowsEvent() throws Exception {
        phone.step("grant " + Manifest.permission.READ_CALENDAR);
        phone.step("calendar 1 15:00 16:00 Dentist");
        assertTrue(phone.step("page week []").contains("Dentist"));
    }

    @Test public void shareSendsOneResultWithTheCountry() throws Exception {
        phone.step("page install [\"qwen3-0.6b-q4\", false, 0]");
        phone.step("wait");
        int before = stubs.Servers.events.size();
        phone.step("page share [\"qwen3-0.6b-q4\"]");
        phone.step("dialog [\"Germany\"] positive");
        phone.step("sleep 1000");
        assertEquals(before + 1, stubs.Servers.events.size());
        assertTrue(stubs.Servers.events.get(before).contains("\"country\":" + ('D' * 256 + 'E')));
        assertEquals("Result received", ShadowToast.getTextOfLatestToast());
    }

    @Test public void voiceIsTranscribedAndTheAnswerSpoken() throws Exception {
        installed();
        phone.step("grant " + Manifest.permission.RECORD_AUDIO);
        phone.step("mic stubs/voice/question.pcm");
        phone.step("page record []");
        phone.step("sleep 500");
        phone.step("page stopRecording []");
        phone.step("wait");
        assertEquals("onEvent(\"voice|What is 2 plus 3?\")", shadowOf(phone.activity.web).getLastEvaluatedJavascript());
        phone.step("page send [\"What is 2 plus 3?\"]");
        phone.step("wait");
        assertEquals("5", last());
        assertEquals("true", phone.step("page speak [\"5\", \"$current\"]"));
        assertTrue(shadowOf(phone.activity.speech).getSpokenTextList().contains("5"));
    }
}
