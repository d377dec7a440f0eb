/*
 * Bridges a BLE glasses client to a Capacitor web layer. load wires the client's listener so each
 * glasses event becomes a named JS event, while @PluginMethod calls forward scan, connect, photo
 * and raw-command requests back to the client. The paired glasses and the remembered audio headset
 * are kept in SharedPreferences; they are written on connect or by JS, and read 900 ms after load
 * to reconnect without JS. activityResumed, set by the resume and pause handlers, decides whether
 * a wake or an HD image brings the app forward and whether a delayed native AI photo is scheduled
 * on the main handler. Speech uses one TextToSpeech engine, and at most one JS speak call is held
 * open until its utterance finishes, fails or is cancelled.
 */
package com.lorriro.callme;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * Capacitor ↔ Android 智能眼镜 BLE 插件（协议 glasses-ble-v07）。
 */
@CapacitorPlugin(
        name = "HuwoGlasses",
        permissions = {
                @Permission(
                        alias = "bluetooth",
                        strings = {
                                Manifest.permission.BLUETOOTH,
                                Manifest.permission.BLUETOOTH_ADMIN,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }
                ),
                @Permission(
                        alias = "bluetooth12",
                        strings = {
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }
                )
        }
)
public class HuwoGlassesPlugin extends Plugin {
    // Created in load; methods such as startScan, connect and sendCommand use it without a null
    // check, so they rely on load having run first.
    private HuwoGlassesBleClient client;
    private TextToSpeech tts;
    // Set only inside the TTS init callback, true when that callback reported SUCCESS; speak
    // rejects while it is false.
    private boolean ttsReady;
    // The single open speak call, guarded by the plugin's monitor; it is settled by onDone or
    // onError for its own id, or resolved as cancelled by stopSpeakingInternal.
    private PluginCall pendingSpeak;
    // Utterance id of pendingSpeak; progress callbacks carrying any other id leave the open call
    // untouched.
    private String pendingSpeakId;
    // Appended to the utterance id so that two speak calls in the same millisecond still get
    // distinct ids, e.g. "..._1" and "..._2".
    private int speakCount;
    // Main-looper handler that runs the delayed reconnect, the delayed wake photo and the
    // headset-query timeout.
    private final Handler main = new Handler(Looper.getMainLooper());
    // App-private preference file that holds the paired glasses id and name and the remembered
    // audio headset id and name under the four keys below.
    private static final String PREFS = "huwo_glasses_prefs";
    private static final String KEY_DEVICE_ID = "paired_device_id";
    private static final String KEY_DEVICE_NAME = "paired_device_name";
    private static final String KEY_HEADSET_ID = "paired_headset_id";
    private static final String KEY_HEADSET_NAME = "paired_headset_name";
    // True between handleOnResume and handleOnPause; read by listener callbacks and status
    // methods, and volatile so every read sees the latest lifecycle write.
    private volatile boolean activityResumed = false;
    // Marks a scheduled wake photo as still wanted; clearing it, as a resume without a stored wake
    // does, turns an already posted runnable into a no-op.
    private boolean pendingNativeWakePhoto = false;
    // Runs at most once per scheduling: it clears the flag first, then takes an AI photo only if
    // the client is connected at that moment, so a disconnected client silently drops the photo.
    private final Runnable nativeWakePhotoRunnable = () -> {
        if (!pendingNativeWakePhoto) return;
        pendingNativeWakePhoto = false;
        if (client != null && client.isConnected()) {
            client.takePhotoForAi();
        }
    };

    @Override
    public void load() {
        // The client must exist before the listener below is attached and before the 900 ms
        // reconnect uses it.
        client = new HuwoGlassesBleClient(getContext());
        // Each callback maps one client event to one named JS event; only onConnectionChanged,
        // onCmd, onHdImage and onCancelTts also change native state.
        client.setListener(new HuwoGlassesBleClient.Listener() {
            @Override
            public void onLog(String msg) {
                JSObject o = new JSObject();
                o.put("message", msg);
                notifyListeners("glassesLog", o);
            }

            @Override
            public void onScanDevice(String id, String name, int rssi) {
                JSObject o = new JSObject();
                o.put("id", id);
                o.put("name", name);
                o.put("rssi", rssi);
                notifyListeners("glassesDevice", o);
            }

            @Override
            public void onConnectionChanged(boolean connected, String id, String name) {
                // A connect report with a non-empty id stores it with the reported name (empty if
                // null) and starts the keep-alive service; any disconnect stops it; a connect
                // report with an empty id does neither but is still forwarded.
                if (connected && id != null && !id.isEmpty()) {
                    persistPaired(id, name != null ? name : "");
                    HuwoGlassesKeepAliveService.start(getContext());
                } else if (!connected) {
                    HuwoGlassesKeepAliveService.stop(getContext());
                }
                JSObject o = new JSObject();
                o.put("connected", connected);
                o.put("id", id);
                o.put("name", name);
                notifyListeners("glassesConnection", o);
            }

            @Override
            public void onCmd(int cmd, byte[] data) {
                // 0x97：眼镜开始语音，视为唤醒
                if (cmd == HuwoGlassesProtocol.UP_VOICE_START) {
                    onLumaWakeDetected("voice_start");
                }
                JSObject o = new JSObject();
                o.put("cmd", cmd);
                // cmdHex pads to two hex digits, e.g. cmd 5 becomes "0x05"; null data is sent as
                // an empty base64 string with dataLen 0.
                o.put("cmdHex", String.format("0x%02X", cmd));
                o.put("dataBase64", Base64.encodeToString(data != null ? data : new byte[0], Base64.NO_WRAP));
                o.put("dataLen", data != null ? data.length : 0);
                notifyListeners("glassesCmd", o);
            }

            @Override
            public void onGesture(HuwoGlassesProtocol.ActionFlags flags, boolean nodEdge, boolean shakeEdge) {
                JSObject o = new JSObject();
                o.put("nod", flags.nod);
                o.put("shake", flags.shake);
                o.put("nodEdge", nodEdge);
                o.put("shakeEdge", shakeEdge);
                o.put("doubleTap", flags.doubleTap);
                o.put("recording", flags.recording);
                o.put("slideLarge", flags.slideLarge);
                o.put("slideSmall", flags.slideSmall);
                o.put("rawLen", flags.rawLen);
                notifyListeners("glassesGesture", o);
            }

            @Override
            public void onHdImage(File file, int fileType) {
                if (file == null) return;
                // The path is stored before the event is sent, so if the web layer misses the
                // event while in the background, handleOnResume can emit it again from storage.
                HuwoGlassesWakeHelper.savePendingImage(getContext(), file.getAbsolutePath());
                // The app is brought forward only when the activity is not resumed; when it is in
                // front, the event alone is sent.
                if (!activityResumed) {
                    HuwoGlassesWakeHelper.bringAppToFront(getContext(), "hd_image");
                }
                JSObject o = new JSObject();
                o.put("path", file.getAbsolutePath());
                o.put("webPath", "file://" + file.getAbsolutePath());
                o.put("fileType", fileType);
                // file.length() gives 0 if the file does not exist.
                o.put("size", file.length());
                notifyListeners("glassesHdImage", o);
            }

            @Override
            public void onHdFail(String reason) {
                JSObject o = new JSObject();
                o.put("reason", reason != null ? reason : "unknown");
                notifyListeners("glassesHdFail", o);
            }

            @Override
            public void onVoiceChunk(byte[] pcmOrRaw, boolean finalChunk, File wavFile) {
                JSObject o = new JSObject();
                o.put("final", finalChunk);
                o.put("byteLength", pcmOrRaw != null ? pcmOrRaw.length : 0);
                // path, webPath and mime appear only when the client supplies a file; the mime
                // follows the extension, ".ogg" in any case giving audio/ogg and every other name
                // audio/wav.
                if (wavFile != null) {
                    o.put("path", wavFile.getAbsolutePath());
                    o.put("webPath", "file://" + wavFile.getAbsolutePath());
                    String mime = "audio/wav";
                    if (wavFile.getName().toLowerCase(Locale.US).endsWith(".ogg")) {
                        mime = "audio/ogg";
                    }
                    o.put("mime", mime);
                }
                // best-effort small payload to JS (optional)
                if (pcmOrRaw != null && pcmOrRaw.length > 0 && pcmOrRaw.length <= 96 * 1024) {
                    // Chunks of 1 to 98304 bytes (96 * 1024) are inlined; e.g. a 100000-byte chunk
                    // goes out with dataBase64 "" and JS must read it from path, if a file was
                    // given.
                    o.put("dataBase64", Base64.encodeToString(pcmOrRaw, Base64.NO_WRAP));
                } else {
                    o.put("dataBase64", "");
                }
                notifyListeners("glassesVoice", o);
            }

            @Override
            public void onCancelTts() {
                // Stopping first resolves any open speak call as cancelled before JS receives
                // glassesCancelTts.
                stopSpeakingInternal();
                notifyListeners("glassesCancelTts", new JSObject());
            }
        });

        // Initialisation completes asynchronously; until this callback reports SUCCESS, ttsReady
        // stays false and speak rejects. Nothing re-creates the engine, so a failed init leaves
        // speech unavailable for the plugin's life.
        tts = new TextToSpeech(getContext(), status -> {
            ttsReady = status == TextToSpeech.SUCCESS;
            if (ttsReady) {
                // Every utterance uses Locale.CHINA.
                tts.setLanguage(Locale.CHINA);
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String utteranceId) {}
                    @Override public void onDone(String utteranceId) {
                        // ttsReady and this listener are set in the asynchronous init callback,
                        // and speak rejects until that callback has reported SUCCESS. Only one
                        // call is ever pending, so onDone and onError settle that one, and only
                        // for its own utterance: a late report of a replaced one is ignored.
                        synchronized (HuwoGlassesPlugin.this) {
                            if (pendingSpeak != null && utteranceId.equals(pendingSpeakId)) {
                                JSObject r = new JSObject();
                                r.put("spoken", true);
                                pendingSpeak.resolve(r);
                                pendingSpeak = null;
                            }
                        }
                    }
                    // A failure rejects the call, whereas a cancel through stopSpeakingInternal
                    // resolves it with spoken false, so JS must handle both outcomes.
                    @Override public void onError(String utteranceId) {
                        synchronized (HuwoGlassesPlugin.this) {
                            if (pendingSpeak != null && utteranceId.equals(pendingSpeakId)) {
                                pendingSpeak.reject("TTS 播报失败");
                                pendingSpeak = null;
                            }
                        }
                    }
                });
            }
        });
        // A single reconnect attempt, 900 ms after load; nothing schedules a retry.
        main.postDelayed(this::tryAutoReconnectNative, 900L);
    }

    // Handles a wake from the glasses: it always tries to bring the app forward and emits
    // glassesWake with the current foreground state, and only when neither the activity nor the
    // app is in front does it schedule the native AI photo 2.2 s later.
    private void onLumaWakeDetected(String reason) {
        Context ctx = getContext();
        HuwoGlassesWakeHelper.bringAppToFront(ctx, reason != null ? reason : "luma");
        JSObject wake = new JSObject();
        wake.put("reason", reason != null ? reason : "luma");
        wake.put("foreground", activityResumed);
        notifyListeners("glassesWake", wake);
        if (!activityResumed && !HuwoGlassesWakeHelper.isAppInForeground(ctx)) {
            pendingNativeWakePhoto = true;
            // Removing before posting keeps one pending runnable, so repeated wakes push the photo
            // back instead of taking several, e.g. wakes at 0 s and 1 s give one photo near 3.2 s.
            main.removeCallbacks(nativeWakePhotoRunnable);
            main.postDelayed(nativeWakePhotoRunnable, 2200L);
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        activityResumed = true;
        // Keep-alive is restarted on every resume while connected, not only when a connection is
        // reported.
        if (client != null && client.isConnected()) {
            HuwoGlassesKeepAliveService.start(getContext());
        }
        // Both stored values are read on every resume before anything is emitted; the wake flag
        // then decides between scheduling and cancelling the photo.
        boolean wake = HuwoGlassesWakeHelper.consumePendingWake(getContext());
        String pendingImg = HuwoGlassesWakeHelper.consumePendingImage(getContext());
        if (wake) {
            JSObject o = new JSObject();
            o.put("reason", "resume_wake");
            o.put("foreground", true);
            notifyListeners("glassesWake", o);
            // After a stored wake the photo is scheduled 2400 ms later, slightly longer than the
            // 2200 ms used by onLumaWakeDetected, and it is skipped if the glasses are
            // disconnected by then.
            pendingNativeWakePhoto = true;
            main.removeCallbacks(nativeWakePhotoRunnable);
            main.postDelayed(nativeWakePhotoRunnable, 2400L);
        } else {
            // Without a stored wake, any photo already scheduled by an earlier wake is cancelled,
            // so an ordinary resume never leads to a photo.
            pendingNativeWakePhoto = false;
            main.removeCallbacks(nativeWakePhotoRunnable);
        }
        // A stored image path is sent again as glassesHdImage with fromPending true; fileType is
        // fixed at 0 because only the path was stored, and a file that no longer exists emits
        // nothing.
        if (pendingImg != null && !pendingImg.isEmpty()) {
            File f = new File(pendingImg);
            if (f.exists()) {
                JSObject o = new JSObject();
                o.put("path", f.getAbsolutePath());
                o.put("webPath", "file://" + f.getAbsolutePath());
                o.put("fileType", 0);
                o.put("size", f.length());
                o.put("fromPending", true);
                notifyListeners("glassesHdImage", o);
            }
        }
    }

    @Override
    protected void handleOnPause() {
        // From here until the next resume, HD images bring the app forward and wakes may schedule
        // a native photo.
        activityResumed = false;
        super.handleOnPause();
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        if (intent == null) return;
        // Either the boolean extra or the wake action marks the intent; the reason comes straight
        // from the extra and may be null. Unlike onLumaWakeDetected, this path schedules no photo.
        boolean fromWake = intent.getBooleanExtra("huwo_glasses_wake", false)
                || "com.lorriro.callme.action.GLASSES_WAKE".equals(intent.getAction());
        if (fromWake) {
            JSObject o = new JSObject();
            o.put("reason", intent.getStringExtra("huwo_wake_reason"));
            o.put("foreground", true);
            notifyListeners("glassesWake", o);
        }
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // A null or empty id is ignored, so a stored id is never overwritten with an empty one; the
    // name is always written, even when empty, and replaces any earlier name.
    private void persistPaired(String deviceId, String name) {
        if (deviceId == null || deviceId.isEmpty()) return;
        prefs().edit()
                .putString(KEY_DEVICE_ID, deviceId)
                .putString(KEY_DEVICE_NAME, name != null ? name : "")
                .apply();
    }

    // Forgetting the glasses also forgets the headset, because all four keys are removed together.
    private void clearPersistedPaired() {
        prefs().edit()
                .remove(KEY_DEVICE_ID)
                .remove(KEY_DEVICE_NAME)
                .remove(KEY_HEADSET_ID)
                .remove(KEY_HEADSET_NAME)
                .apply();
    }

    // Only non-empty values are written, so an empty argument keeps the stored value, e.g. saving
    // id "" with name "H1" changes the name and keeps the old id.
    private void persistHeadset(String headsetId, String name) {
        SharedPreferences.Editor ed = prefs().edit();
        if (headsetId != null && !headsetId.isEmpty()) {
            ed.putString(KEY_HEADSET_ID, headsetId);
        }
        if (name != null && !name.isEmpty()) {
            ed.putString(KEY_HEADSET_NAME, name);
        }
        ed.apply();
    }

    // Runs without prompting: it does nothing if the client is missing or already connected,
    // Bluetooth is off, no id is stored, or the runtime permissions for this SDK level are absent;
    // otherwise it connects with autoConnect true.
    private void tryAutoReconnectNative() {
        if (client == null || client.isConnected()) return;
        if (!client.isBluetoothOn()) return;
        String id = prefs().getString(KEY_DEVICE_ID, "");
        if (id == null || id.isEmpty()) return;
        // API 31 (S) and later require both scan and connect permissions; earlier versions are
        // checked only for fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasBt12()) return;
        } else if (!hasLegacyBt()) return;
        client.connect(id, true);
    }

    @PluginMethod
    public void ping(PluginCall call) {
        // Reports fixed plugin identity, live TTS, Bluetooth and connection state, and the four
        // stored pairing values, each defaulting to an empty string.
        JSObject r = new JSObject();
        r.put("platform", "android");
        r.put("native", true);
        r.put("protocol", "glasses-ble-v07");
        r.put("ttsReady", ttsReady);
        r.put("bluetoothOn", client != null && client.isBluetoothOn());
        r.put("connected", client != null && client.isConnected());
        String pairedId = prefs().getString(KEY_DEVICE_ID, "");
        r.put("pairedDeviceId", pairedId != null ? pairedId : "");
        r.put("pairedDeviceName", prefs().getString(KEY_DEVICE_NAME, ""));
        r.put("pairedHeadsetId", prefs().getString(KEY_HEADSET_ID, ""));
        r.put("pairedHeadsetName", prefs().getString(KEY_HEADSET_NAME, ""));
        call.resolve(r);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Overrides the base Plugin method: it resolves at once with granted true when the
        // SDK-appropriate permissions are held, otherwise it requests the matching alias and
        // btPermCallback settles the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (hasBt12()) {
                resolveGranted(call);
                return;
            }
            requestPermissionForAlias("bluetooth12", call, "btPermCallback");
        } else {
            if (hasLegacyBt()) {
                resolveGranted(call);
                return;
            }
            requestPermissionForAlias("bluetooth", call, "btPermCallback");
        }
    }

    @PermissionCallback
    private void btPermCallback(PluginCall call) {
        // Re-checks with the same test that ensurePerms uses instead of reading the dialog result,
        // so granted matches what later methods will see.
        boolean ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? hasBt12() : hasLegacyBt();
        JSObject r = new JSObject();
        r.put("granted", ok);
        if (ok) call.resolve(r);
        else call.reject("未授予蓝牙权限");
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            // Starts from the client's status JSON and adds lifecycle fields; keepAlive is always
            // true and batteryOptimized is the negation of the ignore-optimisation check. Any
            // exception resolves an empty object instead of rejecting.
            JSObject r = JSObject.fromJSONObject(client.statusJson());
            if (r == null) r = new JSObject();
            r.put("keepAlive", true);
            r.put("batteryOptimized", !HuwoGlassesWakeHelper.isIgnoringBatteryOptimizations(getContext()));
            r.put("activityResumed", activityResumed);
            call.resolve(r);
        } catch (Exception e) {
            call.resolve(new JSObject());
        }
    }

    @PluginMethod
    public void startKeepAlive(PluginCall call) {
        // Starts the service whether or not the glasses are connected; a later connection report
        // may start or stop it again.
        HuwoGlassesKeepAliveService.start(getContext());
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    @PluginMethod
    public void stopKeepAlive(PluginCall call) {
        HuwoGlassesKeepAliveService.stop(getContext());
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    @PluginMethod
    public void bringToFront(PluginCall call) {
        // The reason defaults to "js" when JS omits it.
        String reason = call.getString("reason", "js");
        HuwoGlassesWakeHelper.bringAppToFront(getContext(), reason);
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        try {
            Intent i = HuwoGlassesWakeHelper.batteryOptimizationIntent(getContext());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            JSObject r = new JSObject();
            r.put("ok", true);
            // ignoring is read right after startActivity returns, before the user has acted on the
            // settings screen, so it reports the state before any change.
            r.put("ignoring", HuwoGlassesWakeHelper.isIgnoringBatteryOptimizations(getContext()));
            call.resolve(r);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "无法打开电池设置");
        }
    }

    @PluginMethod
    public void openAppDetailsSettings(PluginCall call) {
        try {
            // Unlike the battery and Bluetooth settings calls, no NEW_TASK flag is added here, so
            // any flags come from the helper's intent.
            getContext().startActivity(HuwoGlassesWakeHelper.appDetailsIntent(getContext()));
            JSObject r = new JSObject();
            r.put("ok", true);
            call.resolve(r);
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "无法打开应用设置");
        }
    }

    @PluginMethod
    public void getKeepAliveStatus(PluginCall call) {
        // A lighter status than getStatus: it does not read the client's status JSON.
        JSObject r = new JSObject();
        r.put("connected", client != null && client.isConnected());
        r.put("ignoringBatteryOptimizations", HuwoGlassesWakeHelper.isIgnoringBatteryOptimizations(getContext()));
        r.put("activityResumed", activityResumed);
        r.put("pairedDeviceId", prefs().getString(KEY_DEVICE_ID, ""));
        call.resolve(r);
    }

    @PluginMethod
    public void startScan(PluginCall call) {
        // With permissions missing, ensurePerms hands the call to requestPermissions, which
        // settles it with the grant result; the scan does not start and JS must call again.
        if (!ensurePerms(call)) return;
        // The timeout defaults to 12000 ms; started true means only that the request was passed to
        // the client, and hits arrive as glassesDevice events.
        long timeout = call.getData().optLong("timeoutMs", 12000L);
        client.startScan(timeout);
        JSObject r = new JSObject();
        r.put("started", true);
        call.resolve(r);
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        client.stopScan();
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void listDevices(PluginCall call) {
        JSObject r = new JSObject();
        try {
            // Any failure, including one malformed entry, replaces the whole list with an empty
            // array.
            JSONArray arr = client.listFoundDevices();
            JSArray js = new JSArray();
            for (int i = 0; i < arr.length(); i++) {
                js.put(JSObject.fromJSONObject(arr.getJSONObject(i)));
            }
            r.put("devices", js);
        } catch (Exception e) {
            r.put("devices", new JSArray());
        }
        call.resolve(r);
    }

    @PluginMethod
    public void connect(PluginCall call) {
        if (!ensurePerms(call)) return;
        // The id is the device MAC taken from the scan list.
        String id = call.getString("deviceId", "");
        if (id == null || id.isEmpty()) {
            call.reject("deviceId 必填（扫描列表中的 MAC）");
            return;
        }
        // Boolean.TRUE.equals treats a null autoConnect as false.
        boolean auto = Boolean.TRUE.equals(call.getBoolean("autoConnect", false));
        // The id is stored with an empty name before connecting, so it is remembered even if this
        // attempt fails; a later connection report writes the reported name.
        persistPaired(id, "");
        client.connect(id, auto);
        JSObject r = new JSObject();
        r.put("connecting", true);
        r.put("deviceId", id);
        r.put("autoConnect", auto);
        // Resolves immediately; the outcome arrives later as a glassesConnection event.
        call.resolve(r);
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // The stored pairing is kept; only forgetPaired clears it.
        client.disconnect();
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void savePaired(PluginCall call) {
        // Stores the glasses without connecting; the reconnect attempt after the next load will
        // use them.
        String id = call.getString("deviceId", "");
        String name = call.getString("name", "");
        if (id == null || id.isEmpty()) {
            call.reject("deviceId 必填");
            return;
        }
        persistPaired(id, name != null ? name : "");
        JSObject r = new JSObject();
        r.put("ok", true);
        r.put("deviceId", id);
        call.resolve(r);
    }

    @PluginMethod
    public void getPaired(PluginCall call) {
        JSObject r = new JSObject();
        String id = prefs().getString(KEY_DEVICE_ID, "");
        r.put("deviceId", id != null ? id : "");
        r.put("name", prefs().getString(KEY_DEVICE_NAME, ""));
        call.resolve(r);
    }

    @PluginMethod
    public void forgetPaired(PluginCall call) {
        clearPersistedPaired();
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    @PluginMethod
    public void saveHeadset(PluginCall call) {
        String id = call.getString("id", "");
        String name = call.getString("name", "");
        // At least one of id or name is required; an empty one keeps its stored value.
        if ((id == null || id.isEmpty()) && (name == null || name.isEmpty())) {
            call.reject("id 或 name 至少填一项");
            return;
        }
        persistHeadset(id != null ? id : "", name != null ? name : "");
        JSObject r = new JSObject();
        r.put("ok", true);
        r.put("id", id != null ? id : "");
        r.put("name", name != null ? name : "");
        call.resolve(r);
    }

    @PluginMethod
    public void getHeadset(PluginCall call) {
        JSObject r = new JSObject();
        r.put("id", prefs().getString(KEY_HEADSET_ID, ""));
        r.put("name", prefs().getString(KEY_HEADSET_NAME, ""));
        call.resolve(r);
    }

    @PluginMethod
    public void openBluetoothSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject r = new JSObject();
            r.put("opened", true);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("无法打开蓝牙设置: " + e.getMessage());
        }
    }

    @PluginMethod
    public void listBondedDevices(PluginCall call) {
        if (!ensurePerms(call)) return;
        JSObject r = new JSObject();
        JSArray arr = new JSArray();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Only bonded devices whose name passes the glasses-name check are listed, with a null
            // name tested as ""; an exception ends the loop and the devices collected so far are
            // returned.
            if (adapter != null && adapter.getBondedDevices() != null) {
                for (BluetoothDevice d : adapter.getBondedDevices()) {
                    String n = d.getName();
                    if (n == null) n = "";
                    if (!HuwoGlassesProtocol.isHuwoGlassesDeviceName(n)) continue;
                    JSObject o = new JSObject();
                    o.put("id", d.getAddress());
                    o.put("name", n);
                    o.put("bondState", d.getBondState());
                    o.put("type", d.getType());
                    arr.put(o);
                }
            }
        } catch (Exception ignored) { /* ignore */ }
        r.put("devices", arr);
        call.resolve(r);
    }

    @PluginMethod
    public void getHeadsetStatus(PluginCall call) {
        // Combines the BLE state with a query of the system's connected HFP and A2DP devices. Both
        // proxy callbacks share one listener and write the same arrays, so when both find a
        // device, the later callback's choice wins.
        JSObject r = new JSObject();
        r.put("bleConnected", client != null && client.isConnected());
        r.put("bluetoothOn", client != null && client.isBluetoothOn());
        r.put("rememberedHeadsetId", prefs().getString(KEY_HEADSET_ID, ""));
        r.put("rememberedHeadsetName", prefs().getString(KEY_HEADSET_NAME, ""));

        // 查询 HFP 与 A2DP 两个代理；两者都回调后或 2.8 秒超时后只回复一次
        final boolean[] audioOn = {false};
        final String[] audioName = {""};
        final String[] audioId = {""};
        // Counts the proxy answers still due; it drops once for each callback and once for each
        // getProfileProxy request that returns false.
        final int[] pending = {2};
        // Makes finish act once, whether it is reached from the last callback, the timeout or the
        // synchronous path; later runs return immediately.
        final AtomicBoolean resolved = new AtomicBoolean(false);
        Runnable finish = () -> {
            if (!resolved.compareAndSet(false, true)) return;
            if (audioOn[0]) {
                // A found device is remembered, so later queries prefer it.
                persistHeadset(audioId[0], audioName[0]);
            }
            r.put("headsetConnected", audioOn[0]);
            r.put("headsetName", audioName[0]);
            r.put("headsetId", audioId[0]);
            // dualReady needs both the BLE glasses link and a connected audio device.
            r.put("dualReady", client != null && client.isConnected() && audioOn[0]);
            call.resolve(r);
        };
        Runnable maybeFinish = () -> {
            // Posting instead of calling runs finish on the main handler, the same place the
            // timeout runs it.
            if (pending[0] <= 0) main.post(finish);
        };

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter the call resolves at once with every headset field false or empty.
            if (adapter == null) {
                r.put("headsetConnected", false);
                r.put("headsetName", "");
                r.put("headsetId", "");
                r.put("dualReady", false);
                call.resolve(r);
                return;
            }
            final String preferId = prefs().getString(KEY_HEADSET_ID, "");
            final String preferName = prefs().getString(KEY_HEADSET_NAME, "");
            BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    try {
                        List<BluetoothDevice> list = proxy.getConnectedDevices();
                        if (list != null && !list.isEmpty()) {
                            // The first connected device is the fallback; a stored id, compared
                            // case-insensitively with the address, takes precedence, and the
                            // stored name is used only when no id is stored, e.g. no id, name
                            // "H1", devices [A, H1] picks H1.
                            BluetoothDevice chosen = list.get(0);
                            if (preferId != null && !preferId.isEmpty()) {
                                for (BluetoothDevice d : list) {
                                    if (preferId.equalsIgnoreCase(d.getAddress())) {
                                        chosen = d;
                                        break;
                                    }
                                }
                            } else if (preferName != null && !preferName.isEmpty()) {
                                for (BluetoothDevice d : list) {
                                    String n = d.getName();
                                    if (n != null && n.equalsIgnoreCase(preferName)) {
                                        chosen = d;
                                        break;
                                    }
                                }
                            }
                            audioOn[0] = true;
                            String n = chosen.getName();
                            // The name falls back to the address when the device reports none.
                            audioName[0] = n != null ? n : chosen.getAddress();
                            audioId[0] = chosen.getAddress();
                        }
                    } catch (Exception ignored) { /* ignore */ } finally {
                        // Closing the proxy and counting down happen in finally, so a callback
                        // that throws still counts as answered.
                        try { adapter.closeProfileProxy(profile, proxy); } catch (Exception ignored2) { /* ignore */ }
                        pending[0]--;
                        maybeFinish.run();
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) { /* ignore */ }
            };
            boolean okHfp = adapter.getProfileProxy(getContext(), listener, BluetoothProfile.HEADSET);
            boolean okA2dp = adapter.getProfileProxy(getContext(), listener, BluetoothProfile.A2DP);
            // A failed proxy request will never call back, so it is discounted now, e.g. HFP false
            // and A2DP true leave pending at 1, and the A2DP callback or the 2.8 s timeout
            // finishes.
            if (!okHfp) pending[0]--;
            if (!okA2dp) pending[0]--;
            if (pending[0] <= 0) {
                finish.run();
            } else {
                // The timeout stays posted even if the callbacks finish first, but compareAndSet
                // turns that later run into a no-op.
                main.postDelayed(finish, 2800L);
            }
        } catch (Exception e) {
            // Any exception while querying resolves the call with every headset field false or
            // empty instead of rejecting.
            r.put("headsetConnected", false);
            r.put("headsetName", "");
            r.put("headsetId", "");
            r.put("dualReady", false);
            call.resolve(r);
        }
    }

    @PluginMethod
    public void takePhotoForAi(PluginCall call) {
        if (!client.isConnected()) {
            call.reject("眼镜未连接");
            return;
        }
        // ok is whatever the client returns for the request; the image itself arrives later as
        // glassesHdImage or glassesHdFail.
        boolean ok = client.takePhotoForAi();
        JSObject r = new JSObject();
        r.put("ok", ok);
        r.put("mode", "hd_for_ai");
        call.resolve(r);
    }

    @PluginMethod
    public void takePhotoOnly(PluginCall call) {
        if (!client.isConnected()) {
            call.reject("眼镜未连接");
            return;
        }
        boolean ok = client.takePhotoOnly();
        JSObject r = new JSObject();
        r.put("ok", ok);
        call.resolve(r);
    }

    @PluginMethod
    public void sendCommand(PluginCall call) {
        if (!client.isConnected()) {
            call.reject("眼镜未连接");
            return;
        }
        Integer cmd = call.getInt("cmd");
        if (cmd == null) {
            call.reject("cmd 必填");
            return;
        }
        String dataB64 = call.getString("dataBase64", "");
        // Without dataBase64 the payload is a single zero byte; otherwise the decoded bytes are
        // sent unchanged.
        byte[] data = new byte[] { 0 };
        if (dataB64 != null && !dataB64.isEmpty()) {
            data = Base64.decode(dataB64, Base64.DEFAULT);
        }
        boolean ok = client.sendCmd(cmd, data);
        JSObject r = new JSObject();
        r.put("ok", ok);
        call.resolve(r);
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        // The text is trimmed only for this emptiness check; the untrimmed text is spoken.
        if (text == null || text.trim().isEmpty()) {
            call.reject("text 必填");
            return;
        }
        if (!ttsReady || tts == null) {
            call.reject("TTS 未就绪");
            return;
        }
        // The id is unique per call, so the progress listener settles only this call.
        String id = "huwo_glasses_" + System.currentTimeMillis() + "_" + (++speakCount);
        // Under the listener's lock, the previous open call is resolved as cancelled and the
        // engine stopped before the new call takes its place.
        synchronized (this) {
            stopSpeakingInternal();
            pendingSpeak = call;
            pendingSpeakId = id;
        }
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // Before each utterance the speakerphone is turned off and the mode set to normal,
                // so speech is not forced to the loudspeaker; failures here are ignored.
                am.setSpeakerphoneOn(false);
                am.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            // ignore
        }
        // QUEUE_FLUSH drops anything still queued in the engine before this text plays.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
    }

    @PluginMethod
    public void stopSpeaking(PluginCall call) {
        // Resolves whether or not anything was playing.
        stopSpeakingInternal();
        call.resolve(new JSObject());
    }

    // Holds the same monitor as speak and the progress listener; an open call is resolved, not
    // rejected, with spoken false and cancelled true, and with no open call only the engine is
    // stopped.
    private synchronized void stopSpeakingInternal() {
        try {
            if (tts != null) tts.stop();
        } catch (Exception e) {
            // ignore
        }
        if (pendingSpeak != null) {
            JSObject r = new JSObject();
            r.put("spoken", false);
            r.put("cancelled", true);
            pendingSpeak.resolve(r);
            pendingSpeak = null;
        }
    }

    private boolean ensurePerms(PluginCall call) {
        // Returns true only when permissions are held; otherwise the call goes to
        // requestPermissions, which settles it with the grant result, so the caller must return
        // without resolving.
        boolean ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? hasBt12() : hasLegacyBt();
        if (ok) return true;
        requestPermissions(call);
        return false;
    }

    private boolean hasLegacyBt() {
        // Before API 31 only fine location is checked at runtime.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasBt12() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void resolveGranted(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", true);
        call.resolve(r);
    }

    @Override
    protected void handleOnDestroy() {
        // The open speak call is resolved as cancelled while tts still exists, then the glasses
        // link is dropped, then the engine is shut down and cleared, so any later speak rejects at
        // the tts == null check.
        stopSpeakingInternal();
        if (client != null) client.disconnect();
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        super.handleOnDestroy();
    }
}
