/*
 * Tests plugin calls that use Bluetooth, permissions and speech but no connected glasses, each
 * made through the page JobTest launches. Phone stubs set Bluetooth state, permission answers,
 * headsets, bonded devices and speech readiness before a call, and each reply is checked for its
 * data or its error message.
 */
package com.lorriro.callme;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.provider.Settings;

import com.lorriro.callme.stubs.Phone;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs that need no glasses: status, permissions, paired and headset memory, bonded list, speech, Bluetooth screen. */
public class AppJobsTest extends JobTest {

    @Test
    public void statusReportsLiveValues() throws Exception {
        Phone.bluetooth(true);
        Phone.ttsReady();
        // A paired device is stored first so ping can report its name.
        data("savePaired", "{\"deviceId\":\"" + GLASSES + "\",\"name\":\"E08\"}");
        JSONObject ping = data("ping", "{}");
        assertTrue(ping.getBoolean("ttsReady"));
        assertTrue(ping.getBoolean("bluetoothOn"));
        assertFalse(ping.getBoolean("connected"));
        assertEquals("E08", ping.getString("pairedDeviceName"));
        JSONObject keepAlive = data("getKeepAliveStatus", "{}");
        assertEquals(GLASSES, keepAlive.getString("pairedDeviceId"));
        assertTrue(keepAlive.getBoolean("activityResumed"));
        // -1 is the client's battery value before any report from the glasses.
        assertEquals(-1, data("getStatus", "{}").getInt("battery"));
    }

    @Test
    public void permissionsAreGrantedWhenHeldAndRejectedWhenDenied() throws Exception {
        // Posted, not called, so the request can stay open while the permission answer is pending.
        String call = page.post("requestPermissions", "{}");
        page.settle();
        page.idle(Duration.ZERO);
        // No reply yet: the call waits for the answer.
        assertTrue(page.received(call).isEmpty());
        Phone.answerPermissions(page.app.get(), false);
        assertEquals("未授予蓝牙权限", page.reply(call).getJSONObject("error").getString("message"));
        Phone.answerPermissions(page.app.get(), true);
        assertTrue(data("requestPermissions", "{}").getBoolean("granted"));
    }

    @Test
    public void pairedGlassesAreStoredReadAndForgottenWithTheHeadset() throws Exception {
        // A paired record without deviceId is rejected with this message.
        assertEquals("deviceId 必填", rejection("savePaired", "{\"name\":\"E08\"}"));
        data("savePaired", "{\"deviceId\":\"" + GLASSES + "\",\"name\":\"E08\"}");
        data("saveHeadset", "{\"id\":\"00:11:22:33:44:55\",\"name\":\"Buds\"}");
        assertEquals(GLASSES, data("getPaired", "{}").getString("deviceId"));
        // Forgetting the glasses also clears the saved headset, as the empty name below shows.
        data("forgetPaired", "{}");
        assertEquals("", data("getPaired", "{}").getString("deviceId"));
        assertEquals("", data("getHeadset", "{}").getString("name"));
    }

    @Test
    public void headsetIsStoredAndItsConnectionReportedOnce() throws Exception {
        assertEquals("id 或 name 至少填一项", rejection("saveHeadset", "{}"));
        data("saveHeadset", "{\"name\":\"Buds\"}");
        // The stub returns the profiles queried, asserted below in order: headset, then A2DP.
        List<Integer> queries = Phone.headset("00:11:22:33:44:55", "Buds");
        JSONObject status = data("getHeadsetStatus", "{}");
        assertTrue(status.getBoolean("headsetConnected"));
        assertEquals("00:11:22:33:44:55", status.getString("headsetId"));
        assertFalse(status.getBoolean("dualReady"));
        assertEquals(Arrays.asList(BluetoothProfile.HEADSET, BluetoothProfile.A2DP), queries);
        // A connected headset is remembered with its address.
        assertEquals("00:11:22:33:44:55", data("getHeadset", "{}").getString("id"));
    }

    @Test
    public void bondedListHoldsOnlyGlasses() throws Exception {
        Phone.answerPermissions(page.app.get(), true);
        Phone.bonded(GLASSES, "E08-Glasses");
        // Only the glasses' entry comes back, not the second bonded device.
        Phone.bonded("11:22:33:44:55:66", "Car Kit");
        JSONArray devices = data("listBondedDevices", "{}").getJSONArray("devices");
        assertEquals(1, devices.length());
        assertEquals(GLASSES, devices.getJSONObject(0).getString("id"));
    }

    @Test
    public void speechResolvesWhenSpokenAndIsCancelledByStop() throws Exception {
        // Whitespace-only text counts as missing.
        assertEquals("text 必填", rejection("speak", "{\"text\":\" \"}"));
        Phone.ttsReady();
        assertTrue(data("speak", "{\"text\":\"你好\"}").getBoolean("spoken"));
        assertEquals("你好", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // A speak still pending when stopSpeaking arrives resolves with cancelled true.
        String speak = page.post("speak", "{\"text\":\"再见\"}");
        page.post("stopSpeaking", "{}");
        page.settle();
        assertTrue(page.reply(speak).getJSONObject("data").getBoolean("cancelled"));
        // The engine starts a text, the page speaks again, then the engine reports the first text done.
        page.post("speak", "{\"text\":\"一\"}");
        page.settle();
        // Each runOneTask lets the engine report one step on the main looper between the page's
        // calls.
        shadowOf(getMainLooper()).runOneTask();
        String second = page.post("speak", "{\"text\":\"二\"}");
        page.settle();
        shadowOf(getMainLooper()).runOneTask();
        page.post("stopSpeaking", "{}");
        page.settle();
        // Stop still cancels the second, pending text after the first was reported done.
        assertTrue(page.reply(second).getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void bluetoothSettingsScreenOpens() throws Exception {
        assertTrue(data("openBluetoothSettings", "{}").getBoolean("opened"));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextScreen().getAction());
    }
}
