package com.lorriro.callme.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The phone's side, played on Robolectric's shadows: Bluetooth on or off, the user's answer to
 * the Bluetooth permission prompt, bonded devices, a connected headset, the TTS engine, battery
 * optimizations, and the app's process in front or behind.
 */
public final class Phone {
    private static final String[] BLUETOOTH_PERMISSIONS = {"android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION"};
    private static final Set<BluetoothDevice> bonded = new HashSet<>();
    private static ShadowActivity.PermissionsRequest answered;

    private Phone() {}

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** The user grants or denies the Bluetooth permissions: at the activity's prompt, if one is open. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        if (req == answered) req = null;
        String[] perms = req != null ? req.requestedPermissions : BLUETOOTH_PERMISSIONS;
        // Permissions are granted or denied even when no prompt is open, unlike Android, where
        // only the prompt or the settings screen changes them.
        if (grant) shadowOf(app()).grantPermissions(perms);
        else shadowOf(app()).denyPermissions(perms);
        if (req == null) return;
        answered = req;
        int[] results = new int[perms.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(req.requestCode, perms, results);
    }

    public static void bonded(String address, String name) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        bonded.add(d);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    /** A headset connected over HFP and A2DP; the list returned gets the profile of each query of their proxies. */
    public static List<Integer> headset(String address, String name) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        List<Integer> queries = Collections.synchronizedList(new ArrayList<>());
        for (int profile : new int[]{BluetoothProfile.HEADSET, BluetoothProfile.A2DP}) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(profile, (BluetoothProfile) Proxy.newProxyInstance(
                    BluetoothProfile.class.getClassLoader(), new Class<?>[]{BluetoothProfile.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getConnectedDevices":
                                queries.add(profile);
                                return Collections.singletonList(d);
                            case "getConnectionState":
                                // Every device is reported connected, unlike a real profile proxy,
                                // which answers for the device passed.
                                return BluetoothProfile.STATE_CONNECTED;
                            case "equals":
                                return proxy == args[0];
                            case "hashCode":
                                return profile;
                            default:
                                return Collections.singletonList(d);
                        }
                    }));
        }
        return queries;
    }

    /** The TTS engine finishes starting, with Chinese available. */
    public static void ttsReady() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        // onInit is called here by hand, unlike Android, where the engine calls it itself once it
        // is bound.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** The user lets the app run unrestricted by battery optimizations. */
    public static void batteryUnrestricted() {
        // Set directly, unlike Android, where only the user can change this through the settings
        // screen.
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
    }

    /** The app's process as ActivityManager reports it: in front, or cached behind other apps. */
    public static void foreground(boolean front) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 0, null);
        p.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Only the importance reported by ActivityManager changes; the activity's lifecycle is
        // moved separately.
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(p));
    }
}
