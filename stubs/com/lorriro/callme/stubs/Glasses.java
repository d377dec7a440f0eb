package com.lorriro.callme.stubs;

import static com.lorriro.callme.HuwoGlassesProtocol.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the smart glasses, a device that is not rebuilt: it plays them on Robolectric's
 * Bluetooth shadows. It advertises under its name, offers the glasses' GATT service, and answers
 * the AB55 frames written to it with AC55 command frames and 52 58 file frames that it computes
 * from its state, sent as 20-byte notifications like a BLE link with the default MTU.
 */
public class Glasses {
    private static final int NOTIFY_SIZE = 20;
    public final BluetoothDevice device;
    /** Every valid AB55 frame the app wrote. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    public int battery = 80;
    /** What an HD photo sends; without one the glasses report UP_HD_FAIL. */
    public byte[] picture;
    private final byte[] advertisement;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic cmdNotify;
    private BluetoothGattCharacteristic imageNotify;

    public Glasses(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        // One AD structure: length, type 0x09 (complete local name), the name.
        advertisement = ByteBuffer.allocate(n.length + 2).put((byte) (n.length + 1)).put((byte) 0x09).put(n).array();
    }

    /** One advertisement, seen by a scan that runs now and by the next one. */
    public void advertise(int rssi) {
        ScanResult r = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, 0L);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(r);
        for (ScanCallback cb : scanner.getScanCallbacks()) cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
    }

    private void onConnect(BluetoothGatt g) {
        gatt = g;
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // The reply is triggered by any setValue on this characteristic, not by a GATT
                // write, unlike real glasses, which see only what is written.
                radio.post(() -> onFrame(value));
                return super.setValue(value);
            }
        });
        cmdNotify = notifying(service, CMD_NOTIFY_UUID);
        imageNotify = notifying(service, IMAGE_NOTIFY_UUID);
        shadowOf(g).addDiscoverableService(service);
        radio.post(() -> shadowOf(g).notifyConnection(device.getAddress()));
    }

    private BluetoothGattCharacteristic notifying(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        // Notifications are then sent whether or not the app wrote the CCCD descriptor.
        shadowOf(gatt).allowCharacteristicNotification(c);
        return c;
    }

    private void onFrame(byte[] f) {
        // AB 55, length of cmd + payload + sum, cmd, payload, sum of cmd and payload.
        if (f.length < 6 || (f[0] & 0xFF) != 0xAB || f[1] != 0x55
                || ((f[2] & 0xFF) << 8 | f[3] & 0xFF) != f.length - 4 || sum(f, 4, f.length - 1) != (f[f.length - 1] & 0xFF)) {
            return;
        }
        received.add(f);
        int cmd = f[4] & 0xFF;
        if (cmd == CMD_GET_STATUS) {
            send(UP_BATTERY, new byte[]{(byte) battery});
            send(UP_ACTION_SYNC, new byte[9]);
        } else if (cmd == CMD_TAKE_PHOTO && (f[5] & 0xFF) == PHOTO_HD_FOR_AI) {
            if (picture == null) {
                send(UP_HD_FAIL, new byte[]{1});
            } else {
                sendPicture(picture);
            }
        }
    }

    /** Its wearer nods, shakes or taps: an action sync with that flag (ACT_NOD, ACT_SHAKE, ACT_DOUBLE_TAP). */
    public void gesture(int action) {
        byte[] flags = new byte[9];
        flags[action] = 1;
        send(UP_ACTION_SYNC, flags);
    }

    /** Its wearer speaks: voice start, the PCM in 200-byte chunks, voice end. */
    public void speak(byte[] pcm) {
        send(UP_VOICE_START, new byte[0]);
        for (int off = 0; off < pcm.length; off += 200) {
            send(UP_VOICE_DATA, Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + 200)));
        }
        send(UP_VOICE_END, new byte[0]);
    }

    public void cancelSpeech() {
        send(UP_CANCEL_TTS, new byte[0]);
    }

    /** Switched off: the link is lost. */
    public void switchOff() {
        if (gatt != null) shadowOf(gatt).notifyDisconnection(device.getAddress());
        gatt = null;
    }

    private void send(int cmd, byte[] data) {
        byte[] f = ByteBuffer.allocate(data.length + 6).put((byte) 0xAC).put((byte) 0x55)
                .putShort((short) (data.length + 2)).put((byte) cmd).put(data).array();
        f[f.length - 1] = (byte) sum(f, 4, f.length - 1);
        notify(cmdNotify, f);
    }

    /** FILE_INFO (total, type 2), FILE_DATA (offset, 200 bytes, their sum), FILE_END. */
    private void sendPicture(byte[] file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fileFrame(out, UART_FILE_INFO, ByteBuffer.allocate(5).putInt(file.length).put((byte) 2).array());
        for (int off = 0; off < file.length; off += 200) {
            int n = Math.min(200, file.length - off);
            fileFrame(out, UART_FILE_DATA, ByteBuffer.allocate(n + 5).putInt(off).put(file, off, n)
                    .put((byte) sum(file, off, off + n)).array());
        }
        fileFrame(out, UART_FILE_END, new byte[0]);
        notify(imageNotify, out.toByteArray());
    }

    private static void fileFrame(ByteArrayOutputStream out, int cmd, byte[] body) {
        out.writeBytes(ByteBuffer.allocate(body.length + 7).put((byte) 0x52).put((byte) 0x58)
                .putShort((short) (body.length + 1)).put((byte) cmd).put(body).put((byte) 0x58).put((byte) 0x52).array());
    }

    private void notify(BluetoothGattCharacteristic c, byte[] bytes) {
        BluetoothGatt g = gatt;
        if (g == null || !shadowOf(g).isConnected()) return;
        for (int off = 0; off < bytes.length; off += NOTIFY_SIZE) {
            byte[] chunk = Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + NOTIFY_SIZE));
            c.setValue(chunk);
            // The callback runs at once on the caller's thread, unlike Android, which calls
            // BluetoothGattCallback from its own Bluetooth thread.
            shadowOf(g).getGattCallback().onCharacteristicChanged(g, c, chunk);
        }
    }

    private static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += b[i] & 0xFF;
        return s & 0xFF;
    }
}
