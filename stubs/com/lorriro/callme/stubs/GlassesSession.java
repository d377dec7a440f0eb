package com.lorriro.callme.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.lorriro.callme.HuwoGlassesKeepAliveService;
import com.lorriro.callme.HuwoGlassesProtocol;
import com.lorriro.callme.HuwoGlassesWakeHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app (MainActivity) under Robolectric and plays the session script named
 * by -Dsession. The web page's part goes through WebPage, the glasses' part through Glasses, the
 * phone's part through Phone; every reply, event, started screen or service and frame
 * written to the glasses is printed. Steps are listed in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassesSession {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> labels = new HashMap<>();
    private WebPage page;
    private Glasses glasses;
    private int framesShown;

    @Test
    public void run() throws Exception {
        page = new WebPage();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(line.split("\\s+", 3));
            for (int i = 0; i < 3; i++) {
                page.settle();
                page.idle(Duration.ZERO);
            }
            report();
        }
    }

    private void step(String[] w) throws Exception {
        String arg = w.length > 1 ? w[1] : "";
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0]) {
            case "call": labels.put(page.post(arg, rest.isEmpty() ? "{}" : rest), arg); break;
            case "listen": labels.put(page.listen(arg), arg); break;
            case "wait": page.idle(Duration.ofMillis(Long.parseLong(arg))); break;
            case "bluetooth": Phone.bluetooth("on".equals(arg)); break;
            case "permissions": Phone.answerPermissions(page.app.get(), "grant".equals(arg)); break;
            case "bonded": Phone.bonded(arg, rest); break;
            case "headset": Phone.headset(arg, rest); break;
            case "tts": Phone.ttsReady(); break;
            case "battery-unrestricted": Phone.batteryUnrestricted(); break;
            case "background":
                page.app.pause().stop();
                Phone.foreground(false);
                break;
            case "foreground":
                Phone.foreground(true);
                page.app.restart().resume();
                break;
            case "intent": page.app.newIntent(HuwoGlassesWakeHelper.launchIntent(app, arg)); break;
            case "relaunch":
                page.app.pause().stop().destroy();
                labels.clear();
                page = new WebPage();
                break;
            case "glasses": glassesStep(arg, rest); break;
            default: throw new IllegalArgumentException("unknown step " + w[0]);
        }
    }

    private void glassesStep(String what, String arg) throws Exception {
        switch (what) {
            case "nod": glasses.gesture(HuwoGlassesProtocol.ACT_NOD); break;
            case "shake": glasses.gesture(HuwoGlassesProtocol.ACT_SHAKE); break;
            case "tap": glasses.gesture(HuwoGlassesProtocol.ACT_DOUBLE_TAP); break;
            case "speak": glasses.speak(Files.readAllBytes(Paths.get(arg))); break;
            case "cancel": glasses.cancelSpeech(); break;
            case "off": glasses.switchOff(); break;
            case "advertise": glasses.advertise(Integer.parseInt(arg)); break;
            case "battery": glasses.battery = Integer.parseInt(arg); break;
            case "picture": glasses.picture = "none".equals(arg) ? null : Files.readAllBytes(Paths.get(arg)); break;
            default: glasses = new Glasses(what, arg);
        }
    }

    private void report() {
        for (JSONObject m : page.drain()) {
            String label = labels.get(m.optString("callbackId"));
            boolean event = "addListener".equals(m.optString("methodName"));
            Object body = m.optBoolean("success") ? m.opt("data") : "REJECTED " + m.opt("error");
            String out = (event ? "  event " : "  reply ") + label + " " + body;
            System.out.println(out.length() > 320 ? out.substring(0, 320) + "…" : out);
        }
        Intent i;
        // Robolectric only records started activities, so these screens are printed but never
        // launched.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  screen started: " + i.getAction() + " " + i.getDataString() + " reason=" + i.getStringExtra("huwo_wake_reason"));
        }
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric only records started services, unlike Android, which would run them
            // itself, so each one is built and started here to read its notification.
            HuwoGlassesKeepAliveService s = Robolectric.buildService(HuwoGlassesKeepAliveService.class, i).create().startCommand(0, 1).get();
            Notification n = shadowOf(s).getLastForegroundNotification();
            System.out.println("  keep-alive service: " + i.getAction() + (n == null ? "" : ", notification "
                    + n.extras.getString(Notification.EXTRA_TITLE) + " (" + n.extras.getString(Notification.EXTRA_TEXT) + ")"));
        }
        for (; glasses != null && framesShown < glasses.received.size(); framesShown++) {
            byte[] f = glasses.received.get(framesShown);
            StringBuilder hex = new StringBuilder();
            for (byte b : f) hex.append(String.format("%02X", b));
            System.out.println("  glasses got " + hex);
        }
    }
}
