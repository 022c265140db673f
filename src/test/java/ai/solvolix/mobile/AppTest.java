package ai.solvolix.mobile;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppTest {
    App app;

    @Before public void phone() throws Exception { app = Start.phone(); }

    @Test public void openingTheAppListsTheCatalogWithBlockedModelsAndARecommendation() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject state = new JSONObject(activity.new Page().state());
        JSONArray models = state.getJSONArray("models");
        assertEquals(3, models.length());
        assertEquals("", models.getJSONObject(0).getString("blocked"));
        assertEquals("At least 12 GB of memory required", models.getJSONObject(2).getString("blocked"));
        assertFalse(state.getString("recommended").isEmpty());
        assertNotEquals("qwen3-8b-q4", state.getString("recommended"));
    }

    @Test public void chatsAreManagedAndRefusedWhileBusy() throws Exception {
        MainActivity.Page page = Robolectric.buildActivity(MainActivity.class).setup().get().new Page();
        assertEquals("", page.local("new", ""));
        String first = app.current;
        assertEquals("", page.local("day", ""));
        assertEquals(App.dayKey(), app.current);
        assertEquals("", page.local("deleteChat", first));
        assertEquals(1, app.chats.length());
        app.busy = true;
        assertEquals("Wait until it finishes or press Stop", page.local("new", ""));
    }

    @Test public void engineStreamsAComputedReplyAndRefusesNonGguf() throws Exception {
        java.io.File bad = new java.io.File(app.getFilesDir(), "bad.gguf");
        java.nio.file.Files.write(bad.toPath(), new byte[]{1, 2, 3, 4});
        try { NativeEngine.load(bad.getPath()); fail(); } catch (IllegalStateException expected) {}
        java.io.File good = new java.io.File(app.getFilesDir(), "good.gguf");
        java.nio.file.Files.write(good.toPath(), "GGUF....".getBytes());
        NativeEngine.load(good.getPath());
        String prompt = app.prompt(new JSONArray().put(new JSONObject().put("role", "user").put("text", "Return only the number. What is 7 plus 5?")));
        String[] last = {""};
        NativeEngine.generate(prompt.getBytes("UTF-8"), 10, b -> last[0] = new String(b));
        assertEquals("12", last[0]);
    }
}
