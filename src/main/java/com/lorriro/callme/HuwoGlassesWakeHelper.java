/*
 * Brings the app's main screen forward for the glasses and keeps one-shot wake and image markers
 * in private shared preferences. bringAppToFront records a pending wake only when a glasses wake
 * finds the app in the background; the next resume reads it once with consumePendingWake, and a
 * saved image path is read once the same way. The other methods check foreground state and battery
 * optimization and build settings screens to open.
 */
package com.lorriro.callme;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.List;

/**
 * 眼镜唤醒辅助：拉起应用、待处理的唤醒与图片标记、电池优化与应用设置入口。
 */
public final class HuwoGlassesWakeHelper {
    private static final String PREFS = "huwo_glasses_prefs";
    private static final String KEY_PENDING_WAKE = "pending_wake";
    private static final String KEY_PENDING_IMAGE = "pending_image";

    private HuwoGlassesWakeHelper() {}

    /** Opens MainActivity marked as a wake, bringing the running task forward. */
    public static Intent launchIntent(Context ctx, String reason) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setAction("com.lorriro.callme.action.GLASSES_WAKE");
        i.putExtra("huwo_glasses_wake", true);
        i.putExtra("huwo_wake_reason", reason);
        // NEW_TASK lets a non-activity context start it; SINGLE_TOP with CLEAR_TOP reuses an
        // existing MainActivity at the top of its task rather than stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Only a wake from the glasses that finds the app in the background is kept for the next
     * resume. An HD image or a request from the page brings the app forward without one.
     */
    public static void bringAppToFront(Context ctx, String reason) {
        try {
            // Only voice_start and luma count as wakes; the foreground check runs before
            // startActivity so it sees the state the wake found.
            if (("voice_start".equals(reason) || "luma".equals(reason)) && !isAppInForeground(ctx)) {
                prefs(ctx).edit().putBoolean(KEY_PENDING_WAKE, true).apply();
            }
            // Errors here are caught, so a wake never throws back into its caller.
            ctx.startActivity(launchIntent(ctx, reason));
        } catch (Exception ignored) { /* ignore */ }
    }

    public static boolean consumePendingWake(Context ctx) {
        boolean wake = prefs(ctx).getBoolean(KEY_PENDING_WAKE, false);
        // Removed on every read, so a second call returns false until the next background wake.
        prefs(ctx).edit().remove(KEY_PENDING_WAKE).apply();
        return wake;
    }

    public static void savePendingImage(Context ctx, String path) {
        // A later save replaces an image path not yet consumed.
        prefs(ctx).edit().putString(KEY_PENDING_IMAGE, path).apply();
    }

    public static String consumePendingImage(Context ctx) {
        String path = prefs(ctx).getString(KEY_PENDING_IMAGE, null);
        prefs(ctx).edit().remove(KEY_PENDING_IMAGE).apply();
        return path;
    }

    public static boolean isAppInForeground(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am != null ? am.getRunningAppProcesses() : null;
        // Without the service or its list the app counts as not in the foreground.
        if (list == null) return false;
        for (ActivityManager.RunningAppProcessInfo p : list) {
            if (ctx.getPackageName().equals(p.processName)) {
                // Only the process named like the package is checked, and its importance must be
                // exactly foreground.
                return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isIgnoringBatteryOptimizations(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    public static Intent batteryOptimizationIntent(Context ctx) {
        // The package URI makes the system ask about this app only.
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ctx.getPackageName()));
    }

    public static Intent appDetailsIntent(Context ctx) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", ctx.getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
