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
        JSONObject state = new JSONObject(Start.bridge(activity).state());
        JSONArray models = state.getJSONArray("models");
        assertEquals(3, models.length());
        assertEquals("", models.getJSONObject(0).getString("blocked"));
        assertEquals("At least 12 GB of memory required", models.getJSONObject(2).getString("blocked"));
        assertFalse(state.getString("recommended").isEmpty());
        assertNotEquals("qwen3-8b-q4", state.getString("recommended"));
    }

    @Test public void chatsAreManagedAndRefusedWhileBusy() throws Exception {
        MainActivity.Page page = Start.bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("", page.local("new", ""));
        String first = app.current;
        assertEquals("", page.local("day", ""));
        assertEquals(App.dayKey(), app.current);
        assertEquals("", page.local("deleteChat", first));
        assertEquals(1, app.chats.length());
        app.busy = true;
        assertEquals("Wait until it finishes or press Stop", page.local("new", ""));
    }
}
