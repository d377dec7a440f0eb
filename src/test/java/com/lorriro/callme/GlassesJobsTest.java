/*
 * Tests plugin calls and events that need the glasses, using a Glasses stub that advertises,
 * connects and exchanges frames with the client. connectGlasses from JobTest brings up a live link
 * first; the tests then check the frames the stub received, whose byte at index 4 is the command,
 * and the events the page got for scans, connections, images, gestures, voice and speech cancel.
 */
package com.lorriro.callme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lorriro.callme.stubs.Glasses;
import com.lorriro.callme.stubs.Phone;
import com.lorriro.callme.stubs.WebPage;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs with the glasses: scan, connect, photos, raw commands and what the glasses send. */
public class GlassesJobsTest extends JobTest {

    @Test
    public void scanListsOnlyGlassesAndStopsAtItsTimeout() throws Exception {
        Phone.bluetooth(true);
        Phone.answerPermissions(page.app.get(), true);
        String found = page.listen("glassesDevice");
        Glasses e08 = new Glasses(GLASSES, "E08-Glasses");
        Glasses band = new Glasses("11:22:33:44:55:66", "Band 7");
        data("startScan", "{\"timeoutMs\":1000}");
        // The glasses are seen at -60 and then -50; the other device, at -40, is dropped by name.
        e08.advertise(-60);
        band.advertise(-40);
        e08.advertise(-50);
        // Only one scan event comes, since a repeat sighting of the same address is not reported
        // again.
        List<JSONObject> seen = events(found, 1);
        assertEquals(1, seen.size());
        assertEquals(GLASSES, seen.get(0).getString("id"));
        JSONArray devices = data("listDevices", "{}").getJSONArray("devices");
        assertEquals(1, devices.length());
        // The stored rssi is the stronger second reading.
        assertEquals(-50, devices.getJSONObject(0).getInt("rssi"));
        assertTrue(data("getStatus", "{}").getBoolean("scanning"));
        // Moving past the 1000 ms timeout stops the scan.
        page.idle(Duration.ofMillis(1000));
        assertFalse(data("getStatus", "{}").getBoolean("scanning"));
    }

    @Test
    public void connectSetsUpTheLinkAndDisconnectTakesItDown() throws Exception {
        Phone.answerPermissions(page.app.get(), true);
        assertEquals("deviceId 必填（扫描列表中的 MAC）", rejection("connect", "{}"));
        String connection = connectGlasses();
        // After connect the first two frames are the time sync, then the status request.
        assertEquals(HuwoGlassesProtocol.CMD_SYNC_TIME, glasses.received.get(0)[4]);
        assertEquals(HuwoGlassesProtocol.CMD_GET_STATUS, glasses.received.get(1)[4]);
        assertEquals("E08-Glasses", data("getPaired", "{}").getString("name"));
        // 80 instead of the starting -1 shows a battery report was read by the time connect
        // resolved.
        assertEquals(80, data("getStatus", "{}").getInt("battery"));
        assertEquals(HuwoGlassesKeepAliveService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        data("disconnect", "{}");
        // Event 0 is the connect, event 1 the disconnect.
        assertFalse(events(connection, 2).get(1).getBoolean("connected"));
        assertEquals(HuwoGlassesKeepAliveService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void lostGlassesAreReconnectedAfterTheNextLoad() throws Exception {
        String connection = connectGlasses();
        page.idle(Duration.ofMillis(900));
        glasses.switchOff();
        assertFalse(events(connection, 2).get(1).getBoolean("connected"));
        // The activity is torn down and a new page loaded, as on a restart.
        page.app.pause().stop().destroy();
        page = new WebPage();
        connection = page.listen("glassesConnection");
        page.idle(Duration.ofMillis(800));
        // No reconnect 800 ms after the load; it arrives by 1000 ms.
        assertTrue(page.received(connection).isEmpty());
        page.idle(Duration.ofMillis(200));
        assertTrue(events(connection, 1).get(0).getBoolean("connected"));
    }

    @Test
    public void photoForAiArrivesAsAFileOrAFailure() throws Exception {
        assertEquals("眼镜未连接", rejection("takePhotoForAi", "{}"));
        connectGlasses();
        String image = page.listen("glassesHdImage");
        String failure = page.listen("glassesHdFail");
        glasses.picture = new byte[450];
        // The i * 7 byte pattern makes lost or reordered chunks change the saved bytes.
        for (int i = 0; i < glasses.picture.length; i++) glasses.picture[i] = (byte) (i * 7);
        assertEquals("hd_for_ai", data("takePhotoForAi", "{}").getString("mode"));
        File file = new File(events(image, 1).get(0).getString("path"));
        assertArrayEquals(glasses.picture, Files.readAllBytes(file.toPath()));
        // The last frame sent is the file-done command, which follows the save.
        assertEquals(HuwoGlassesProtocol.CMD_FILE_DONE, glasses.received.get(glasses.received.size() - 1)[4]);
        glasses.picture = null;
        data("takePhotoForAi", "{}");
        // With no picture set the request ends in a failure event whose reason is "0x01" instead
        // of an image.
        assertEquals("0x01", events(failure, 1).get(0).getString("reason"));
    }

    @Test
    public void photoOnlySendsItsCommand() throws Exception {
        connectGlasses();
        data("takePhotoOnly", "{}");
        // Header 0xAB 0x55, length 3, command 0x22, data 0x30, then 0x52, which equals 0x22 +
        // 0x30; index 2 is the first frame after sync and status.
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x55, 0, 3, 0x22, 0x30, 0x52}, glasses.received.get(2));
    }

    @Test
    public void rawCommandIsFramedAndNeedsCmd() throws Exception {
        connectGlasses();
        assertEquals("cmd 必填", rejection("sendCommand", "{}"));
        data("sendCommand", "{\"cmd\":85,\"dataBase64\":\"AQI=\"}");
        // Two data bytes make the length 4, and the last byte 0x58 equals 0x55 + 1 + 2, the
        // command plus the data bytes in this frame.
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x55, 0, 4, 0x55, 1, 2, 0x58}, glasses.received.get(2));
    }

    @Test
    public void glassesEventsReachThePage() throws Exception {
        connectGlasses();
        String cmds = page.listen("glassesCmd");
        String gestures = page.listen("glassesGesture");
        String voice = page.listen("glassesVoice");
        String cancel = page.listen("glassesCancelTts");
        glasses.gesture(HuwoGlassesProtocol.ACT_NOD);
        // A second nod in a row is no new edge; the shake after it is.
        glasses.gesture(HuwoGlassesProtocol.ACT_NOD);
        glasses.gesture(HuwoGlassesProtocol.ACT_SHAKE);
        List<JSONObject> g = events(gestures, 3);
        assertTrue(g.get(0).getBoolean("nodEdge"));
        assertFalse(g.get(1).getBoolean("nodEdge"));
        assertTrue(g.get(2).getBoolean("shakeEdge"));
        glasses.speak(new byte[450]);
        List<JSONObject> v = events(voice, 4);
        // The 450 bytes come as four events, the first carrying 200 bytes and the last marked
        // final.
        assertEquals(200, v.get(0).getInt("byteLength"));
        assertTrue(v.get(3).getBoolean("final"));
        // The WAV file holds the 44-byte header plus every PCM byte.
        assertEquals(44 + 450, new File(v.get(3).getString("path")).length());
        // Three gesture commands and five voice commands all reach the page raw.
        assertEquals(3 + 5, events(cmds, 8).size());
        Phone.ttsReady();
        String speak = page.post("speak", "{\"text\":\"你好\"}");
        page.settle();
        // A cancel from the glasses ends the pending speak as cancelled and fires one page event.
        glasses.cancelSpeech();
        assertTrue(page.reply(speak).getJSONObject("data").getBoolean("cancelled"));
        assertEquals(1, events(cancel, 1).size());
    }
}
