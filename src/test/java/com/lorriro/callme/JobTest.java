/*
 * Base for the plugin tests: Robolectric launches the app with a fresh WebPage before each test,
 * and helpers call plugin methods through it and read back replies and listener events. data and
 * rejection assert how a call ended, events gathers what a listener received, and connectGlasses
 * brings up a stubbed glasses link.
 */
package com.lorriro.callme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lorriro.callme.stubs.Glasses;
import com.lorriro.callme.stubs.Phone;
import com.lorriro.callme.stubs.WebPage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app launched with its page, as each job test starts; what the page sees comes back through it. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /**
     * Address of the stubbed glasses in every test.
     */
    static final String GLASSES = "AA:BB:CC:00:00:01";
    final Application app = RuntimeEnvironment.getApplication();
    WebPage page;
    Glasses glasses;

    @Before
    public void launch() {
        page = new WebPage();
    }

    JSONObject data(String method, String options) throws JSONException {
        JSONObject r = page.call(method, options);
        // The whole reply is the failure message, so a failed call shows why.
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("data");
    }

    String rejection(String method, String options) throws JSONException {
        JSONObject r = page.call(method, options);
        assertFalse(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    /** The events of a listener, once at least {@code count} have come. */
    List<JSONObject> events(String listener, int count) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        // Re-reads the received list up to 300 times until count events are there, clearing first
        // so none are counted twice; it may return fewer and leave the caller's assertions to
        // fail.
        for (int i = 0; i < 300 && out.size() < count; i++) {
            out.clear();
            for (JSONObject m : page.received(listener)) out.add(m.getJSONObject("data"));
        }
        return out;
    }

    Intent nextScreen() {
        // Runs pending main-thread work so an activity started by a posted task is recorded.
        page.idle(Duration.ZERO);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Bluetooth on and granted, the glasses connected; returns the glassesConnection listener. */
    String connectGlasses() throws JSONException {
        Phone.bluetooth(true);
        Phone.answerPermissions(page.app.get(), true);
        glasses = new Glasses(GLASSES, "E08-Glasses");
        String connection = page.listen("glassesConnection");
        data("connect", "{\"deviceId\":\"" + GLASSES + "\"}");
        // Waits for the first connection event and requires it to say connected.
        assertTrue(events(connection, 1).get(0).getBoolean("connected"));
        return connection;
    }
}
