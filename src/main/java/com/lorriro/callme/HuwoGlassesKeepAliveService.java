/*
 * Keeps the app running in the background as a foreground service with an ongoing low-priority
 * notification while the glasses are connected. Callers use the static start and stop helpers,
 * which send ACTION_START or ACTION_STOP intents to the service. onStartCommand then either
 * promotes the service to the foreground or removes the notification and stops. onCreate registers
 * the notification channel first, so the channel exists before any notification is posted.
 */
package com.lorriro.callme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * 眼镜常驻连接前台服务：通知栏常亮，保持应用在后台运行。
 */
public class HuwoGlassesKeepAliveService extends Service {

    public static final String CHANNEL_ID = "huwo_glasses_keepalive";
    private static final int NOTIF_ID = 26081201;
    public static final String ACTION_START = "com.lorriro.callme.action.GLASSES_KEEPALIVE_START";
    public static final String ACTION_STOP = "com.lorriro.callme.action.GLASSES_KEEPALIVE_STOP";

    /**
     * On Android O and later, startForegroundService obliges the service to call startForeground
     * soon after, and onStartCommand does that for every action except ACTION_STOP. Any Throwable
     * from starting is swallowed, so callers never see a failure.
     */
    public static void start(Context context) {
        if (context == null) {
            return;
        }
        Intent i = new Intent(context, HuwoGlassesKeepAliveService.class);
        i.setAction(ACTION_START);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stopping goes through an ACTION_STOP intent so the running instance removes its own
     * notification. Only if sending that intent throws does it fall back to stopService.
     */
    public static void stop(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent i = new Intent(context, HuwoGlassesKeepAliveService.class);
            i.setAction(ACTION_STOP);
            context.startService(i);
        } catch (Throwable e) {
            try {
                context.stopService(new Intent(context, HuwoGlassesKeepAliveService.class));
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so bindService clients get no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts the notification on O and later.
        ensureChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system sends a null intent when it recreates a sticky service. That case counts as a
        // start, so the notification comes back.
        String action = intent != null ? intent.getAction() : ACTION_START;
        if (ACTION_STOP.equals(action)) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        Notification n = buildNotification();
        try {
            // On API 34 and later the connected-device type is passed. If either call throws, it
            // retries without a type. If that fails as well, the service stops itself and returns
            // START_NOT_STICKY so the system won't recreate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Throwable e) {
            try {
                startForeground(NOTIF_ID, n);
            } catch (Throwable ignored) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which arrives
        // as the null-intent case above.
        return START_STICKY;
    }

    private void ensureChannel() {
        // Notification channels exist only on Android O and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        // IMPORTANCE_LOW posts without sound. Creating a channel again with the same id on a later
        // onCreate does not reset the importance the user chose.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "智能眼镜常驻连接",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("眼镜已连接时保持后台运行，说「路马」可唤醒呼我Ai");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        Intent launch = HuwoGlassesWakeHelper.launchIntent(this, "notification");
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with request code
        // 1001, and FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(
                this,
                1001,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOnlyAlertOnce stops repeated start commands, which re-post the same notification id,
        // from alerting again. The small icon is the app's own icon.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("呼我Ai · 眼镜已连接")
                .setContentText("说「路马 / LUMA」可唤醒并拍照给 AI 分析")
                .setSmallIcon(getApplicationInfo().icon)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
