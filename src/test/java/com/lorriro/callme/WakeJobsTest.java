/*
 * Checks how the app reacts to a wake: the glasses speaking while the app is in the background,
 * the keep-alive service, and the page bringing the app forward. Each test drives the page, the
 * glasses and the phone through the helpers it inherits from JobTest. It then checks the events
 * and replies sent back to the page and the screens or services the app starts. The
 * battery-optimization and app-details settings screens are checked the same way.
 */
package com.lorriro.callme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;

import com.lorriro.callme.stubs.Phone;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Wake from the glasses, the keep-alive service and the system screens. */
public class WakeJobsTest extends JobTest {

    @Test
    public void wakeInTheBackgroundBringsTheAppAndAPhoto() throws Exception {
        connectGlasses();
        String wake = page.listen("glassesWake");
        String image = page.listen("glassesHdImage");
        // Set before the wake so the HD photo the app asks for has three bytes to send; with no
        // picture the glasses answer UP_HD_FAIL instead.
        glasses.picture = new byte[]{1, 2, 3};
        page.app.pause().stop();
        Phone.foreground(false);
        // An empty PCM makes speak send only voice start and voice end, with the process reported
        // as cached rather than foreground.
        glasses.speak(new byte[0]);
        assertFalse(events(wake, 1).get(0).getBoolean("foreground"));
        Intent launch = nextScreen();
        assertEquals("voice_start", launch.getStringExtra("huwo_wake_reason"));
        // The 2.2 s on the main looper lets the photo arrive while the app is still behind; its
        // size of 3 matches the bytes set above.
        page.idle(Duration.ofMillis(2200));
        assertEquals(3, events(image, 1).get(0).getInt("size"));
        Phone.foreground(true);
        page.app.restart().resume();
        // Coming back to the front gives a second wake with reason resume_wake, and the photo
        // taken while behind is sent again, marked fromPending.
        assertEquals("resume_wake", events(wake, 2).get(1).getString("reason"));
        assertTrue(events(image, 2).get(1).getBoolean("fromPending"));
        // A launch intent delivered to the running activity gives a third wake, carrying that
        // intent's reason.
        page.app.newIntent(HuwoGlassesWakeHelper.launchIntent(app, "notification"));
        assertEquals("notification", events(wake, 3).get(2).getString("reason"));
    }

    @Test
    public void keepAliveServiceShowsItsNotificationAndStops() throws Exception {
        data("startKeepAlive", "{}");
        Intent start = shadowOf(app).getNextStartedService();
        HuwoGlassesKeepAliveService service = Robolectric.buildService(HuwoGlassesKeepAliveService.class, start)
                .create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        data("stopKeepAlive", "{}");
        // Robolectric only records started services, so the stop intent is passed to the existing
        // service by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        data("bringToFront", "{}");
        assertEquals("js", nextScreen().getStringExtra("huwo_wake_reason"));
    }

    @Test
    public void bringingTheAppForwardFromThePageIsNoWake() throws Exception {
        String wake = page.listen("glassesWake");
        page.app.pause().stop();
        Phone.foreground(false);
        data("bringToFront", "{}");
        Phone.foreground(true);
        page.app.restart().resume();
        // 2.4 s is longer than the 2.2 s the background wake above needed, so any wake from
        // bringToFront would have arrived by now.
        page.idle(Duration.ofMillis(2400));
        assertTrue(page.received(wake).isEmpty());
    }

    @Test
    public void batteryAndAppSettingsScreensOpen() throws Exception {
        assertTrue(data("getStatus", "{}").getBoolean("batteryOptimized"));
        data("requestIgnoreBatteryOptimizations", "{}");
        Intent battery = nextScreen();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.lorriro.callme", battery.getDataString());
        data("openAppDetailsSettings", "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextScreen().getAction());
        // Before this the status reports the app as battery-optimized; afterwards both calls
        // report the opposite.
        Phone.batteryUnrestricted();
        assertTrue(data("getKeepAliveStatus", "{}").getBoolean("ignoringBatteryOptimizations"));
        assertFalse(data("getStatus", "{}").getBoolean("batteryOptimized"));
    }
}
