/*
 * Finds the glasses by BLE scan, holds one GATT link to them, turns their notifications into
 * listener calls and sends framed commands back. Scan results stay in found, one entry per
 * address, until the next scan clears them. A connection runs connect, then service discovery,
 * then one CCCD write per notify characteristic through the ops queue. Only when that queue first
 * drains does the link become ready: the time sync and status request go out and the listener
 * hears of the connection. Every later command waits in the same queue, and each write callback
 * starts the next. Command bytes are rebuilt into gesture, voice and status commands and image
 * bytes into a JPEG file, and linkDown resets all of this per-link state.
 */
package com.lorriro.callme;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 眼镜 BLE 客户端：扫描、GATT 连接与通知订阅，按 HuwoGlassesProtocol 收发命令、语音与图片。
 */
public class HuwoGlassesBleClient {

    /**
     * Only log checks for a missing listener; every other event calls it directly, so it must be
     * set before scanning or connecting.
     */
    public interface Listener {
        void onLog(String msg);

        /**
         * Called once per address per scan, on its first sighting; a later stronger reading
         * updates only the found list.
         */
        void onScanDevice(String id, String name, int rssi);

        void onConnectionChanged(boolean connected, String id, String name);

        void onCmd(int cmd, byte[] data);

        void onGesture(HuwoGlassesProtocol.ActionFlags flags, boolean nodEdge, boolean shakeEdge);

        void onHdImage(File file, int fileType);

        /**
         * reason is the failure command's first byte as "0x%02X", null when that command has no
         * data, "incomplete got/expected", or "write " plus an I/O message.
         */
        void onHdFail(String reason);

        /**
         * Each voice data packet arrives with finalChunk false and no file, then one final call
         * brings all buffered bytes and the WAV file, which is null if saving failed.
         */
        void onVoiceChunk(byte[] pcmOrRaw, boolean finalChunk, File wavFile);

        void onCancelTts();
    }

    // The glasses send their voice as 16 kHz, 16-bit mono PCM.
    private static final int VOICE_SAMPLE_RATE = 16000;

    private final Context context;
    /**
     * Null on a device without Bluetooth; isBluetoothOn and connect check for that first.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Scan results keyed by address in first-seen order; every read and write holds synchronized
     * (found).
     */
    private final Map<String, JSONObject> found = new LinkedHashMap<>();
    /**
     * Can yield several commands from one notification, and is reset on link drop so a new link
     * never starts mid-frame.
     */
    private final HuwoGlassesProtocol.BleCmdAssembler cmdAssembler = new HuwoGlassesProtocol.BleCmdAssembler();
    private final HuwoGlassesProtocol.UartAssembler fileAssembler = new HuwoGlassesProtocol.UartAssembler();
    /**
     * Voice bytes received since the last start, abort or end command.
     */
    private final ByteArrayOutputStream voice = new ByteArrayOutputStream();
    // Android's GATT takes one operation at a time: CCCD writes and commands wait here in turn.
    private final ArrayDeque<Object> ops = new ArrayDeque<>();
    /**
     * Kept in a field so removeCallbacks in stopScan cancels this same posted timeout.
     */
    private final Runnable scanTimeout = this::stopScan;
    private Listener listener;
    private volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    /**
     * True while a write has gone to the stack and its callback has not yet started the next op.
     */
    private boolean busy;
    /**
     * Set only in runNext on the first queue drain after discovery; sendCmd refuses every command
     * until then.
     */
    private volatile boolean ready;
    private volatile boolean scanning;
    private String deviceId = "";
    private String deviceName = "";
    /**
     * -1 means not reported yet; battery, wifiName and thumbCount keep their last values across
     * disconnects.
     */
    private int battery = -1;
    private String wifiName = "";
    private int thumbCount = -1;
    /**
     * Flags from the previous action sync, used to find edges; cleared on every link drop.
     */
    private boolean lastNod;
    private boolean lastShake;

    public HuwoGlassesBleClient(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isBluetoothOn() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isConnected() {
        return ready;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice d = result.getDevice();
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            if (name == null) name = nameOf(d);
            // Devices not named as the glasses are dropped here, so neither the list nor the
            // listener sees them.
            if (!HuwoGlassesProtocol.isHuwoGlassesDeviceName(name)) return;
            String id = d.getAddress();
            int rssi = result.getRssi();
            boolean isNew;
            synchronized (found) {
                JSONObject old = found.get(id);
                isNew = old == null;
                try {
                    // The list keeps each device's best rssi.
                    if (isNew || rssi > old.getInt("rssi")) {
                        found.put(id, new JSONObject().put("id", id).put("name", name).put("rssi", rssi));
                    }
                } catch (JSONException ignored) { /* ignore */ }
            }
            // Only the first sighting is reported: -60 then -50 gives one event and a stored rssi
            // of -50.
            if (isNew) listener.onScanDevice(id, name, rssi);
        }
    };

    public void startScan(long timeoutMs) {
        BluetoothLeScanner scanner = isBluetoothOn() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            log("蓝牙未开启，无法扫描");
            return;
        }
        // Stops any earlier scan and drops its pending timeout before the list is cleared.
        stopScan();
        synchronized (found) {
            found.clear();
        }
        try {
            scanner.startScan(scanCallback);
            scanning = true;
            // The timeout runs stopScan on the main thread, e.g. 1000 ms after this call.
            main.postDelayed(scanTimeout, timeoutMs);
        } catch (Exception e) {
            log("扫描失败: " + e.getMessage());
        }
    }

    public void stopScan() {
        // Cancelled even when no scan is running, so a stale timeout cannot fire later.
        main.removeCallbacks(scanTimeout);
        if (!scanning) return;
        scanning = false;
        try {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) scanner.stopScan(scanCallback);
        } catch (Exception e) {
            log("停止扫描失败: " + e.getMessage());
        }
    }

    public JSONArray listFoundDevices() {
        synchronized (found) {
            return new JSONArray(found.values());
        }
    }

    public void connect(String id, boolean autoConnect) {
        if (adapter == null) return;
        stopScan();
        // Closing any earlier link first reports it disconnected and empties the queue, so one
        // client never holds two GATT objects.
        disconnect();
        try {
            BluetoothDevice d = adapter.getRemoteDevice(id);
            // Set before connectGatt so the later connection event names this device.
            deviceId = id;
            deviceName = nameOf(d);
            gatt = d.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            log("连接失败: " + e.getMessage());
        }
    }

    public void disconnect() {
        BluetoothGatt g = gatt;
        try {
            if (g != null) g.disconnect();
        } catch (Exception ignored) { /* ignore */ }
        // Torn down at once, not on the disconnect callback, so the listener hears false right
        // away; that callback then finds gatt null and does nothing.
        linkDown();
    }

    private void linkDown() {
        BluetoothGatt g;
        // The null check and the clearing share the lock, so only one caller tears a link down and
        // reports it; a second call returns here.
        synchronized (this) {
            g = gatt;
            if (g == null) return;
            gatt = null;
            writeChar = null;
            ready = false;
            busy = false;
            // Descriptors and commands queued for this link are dropped and never sent on the next
            // one.
            ops.clear();
        }
        cmdAssembler.reset();
        fileAssembler.reset();
        voice.reset();
        lastNod = false;
        lastShake = false;
        try {
            // After close, callbacks for g are ignored because g is no longer gatt.
            g.close();
        } catch (Exception ignored) { /* ignore */ }
        listener.onConnectionChanged(false, deviceId, deviceName);
    }

    /**
     * Returns true when the packet is queued behind a write in flight or its write was accepted,
     * false when not ready or the stack refuses it.
     */
    public synchronized boolean sendCmd(int cmd, byte[] data) {
        if (!ready || writeChar == null) return false;
        ops.add(HuwoGlassesProtocol.buildAppPacket(cmd, data));
        // With nothing in flight this starts the write now; otherwise the current write's callback
        // reaches it in order.
        return busy || runNext();
    }

    public boolean takePhotoForAi() {
        return sendCmd(HuwoGlassesProtocol.CMD_TAKE_PHOTO, new byte[]{HuwoGlassesProtocol.PHOTO_HD_FOR_AI});
    }

    public boolean takePhotoOnly() {
        return sendCmd(HuwoGlassesProtocol.CMD_TAKE_PHOTO, new byte[]{HuwoGlassesProtocol.PHOTO_ONLY});
    }

    /**
     * Starts the next queued write; its callback starts the one after. Once the CCCDs are
     * written the link is ready: the clock is synced and the status asked for.
     */
    private synchronized boolean runNext() {
        // The queue holds CCCD descriptors from discovery and byte[] packets from sendCmd.
        Object op = ops.poll();
        busy = op != null;
        if (op == null) {
            // Only the first drain after discovery makes the link ready; later drains skip this
            // because ready is already true.
            if (!ready && gatt != null && writeChar != null) {
                ready = true;
                // busy is now false, so this sendCmd starts its write at once and the sync goes
                // first; the status request waits behind it.
                sendCmd(HuwoGlassesProtocol.CMD_SYNC_TIME, HuwoGlassesProtocol.nowTimeBytes());
                sendCmd(HuwoGlassesProtocol.CMD_GET_STATUS, null);
                // Reported after both commands are queued, so anything the listener sends queues
                // behind them.
                listener.onConnectionChanged(true, deviceId, deviceName);
            }
            return true;
        }
        boolean ok = write(op);
        // A refused write gets no callback, so the next op is tried at once to keep the queue
        // moving; ok still reports this op's failure.
        if (!ok) runNext();
        return ok;
    }

    @SuppressWarnings("deprecation")
    private boolean write(Object op) {
        try {
            if (op instanceof BluetoothGattDescriptor) {
                BluetoothGattDescriptor d = (BluetoothGattDescriptor) op;
                // Every queued descriptor is a CCCD, so each gets the enable-notification value.
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(d);
            }
            // Any other op is a framed packet for the single write characteristic.
            writeChar.setValue((byte[]) op);
            return gatt.writeCharacteristic(writeChar);
        } catch (Exception e) {
            log("写入失败: " + e.getMessage());
            return false;
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                linkDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Without the glasses service the link stays up but never becomes ready, so sendCmd
            // keeps returning false.
            BluetoothGattService s = g.getService(HuwoGlassesProtocol.SERVICE_UUID);
            if (s == null) {
                log("未找到眼镜服务");
                return;
            }
            synchronized (HuwoGlassesBleClient.this) {
                writeChar = s.getCharacteristic(HuwoGlassesProtocol.WRITE_UUID);
                for (UUID u : new UUID[]{HuwoGlassesProtocol.CMD_NOTIFY_UUID, HuwoGlassesProtocol.IMAGE_NOTIFY_UUID}) {
                    BluetoothGattCharacteristic c = s.getCharacteristic(u);
                    BluetoothGattDescriptor d = c != null ? c.getDescriptor(HuwoGlassesProtocol.CCCD_UUID) : null;
                    // Only characteristics that exist, have a CCCD and accept local notification
                    // are queued; a missing one is skipped.
                    if (d != null && g.setCharacteristicNotification(c, true)) ops.add(d);
                }
                // If nothing was queued, runNext drains an empty queue and makes the link ready at
                // once.
                if (!busy) runNext();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Any status advances the queue, so each finished write starts the next.
            runNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            runNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            onNotify(c.getUuid(), value);
        }

        // Before Android 13 only this form is called.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onNotify(c.getUuid(), c.getValue());
        }
    };

    private void onNotify(UUID uuid, byte[] value) {
        // Image and command bytes come on separate characteristics; notifications from any other
        // one are ignored.
        if (HuwoGlassesProtocol.IMAGE_NOTIFY_UUID.equals(uuid)) {
            onFileBytes(value);
        } else if (HuwoGlassesProtocol.CMD_NOTIFY_UUID.equals(uuid)) {
            HuwoGlassesProtocol.BleCmdAssembler.FeedResult r = cmdAssembler.feed(value);
            // Bytes before a frame header are only logged by count.
            if (r.rawBeforeHeader.length > 0) log("帧头前杂音 " + r.rawBeforeHeader.length + " 字节");
            for (HuwoGlassesProtocol.ParsedCmd p : r.cmds) onCmd(p.cmd, p.data);
        }
    }

    private void onCmd(int cmd, byte[] data) {
        // Every command reaches the listener raw before the decoding below, including those this
        // switch handles.
        listener.onCmd(cmd, data);
        switch (cmd) {
            case HuwoGlassesProtocol.UP_ACTION_SYNC:
                HuwoGlassesProtocol.ActionFlags f = HuwoGlassesProtocol.parseActionSync(data);
                // An edge is a nod or shake that the previous sync did not have.
                boolean nodEdge = f.nod && !lastNod;
                boolean shakeEdge = f.shake && !lastShake;
                lastNod = f.nod;
                lastShake = f.shake;
                listener.onGesture(f, nodEdge, shakeEdge);
                break;
            // A start or an abort drops unfinished voice, so the next end holds only fresh audio.
            case HuwoGlassesProtocol.UP_VOICE_START:
            case HuwoGlassesProtocol.UP_ABORT_ASR:
                voice.reset();
                break;
            case HuwoGlassesProtocol.UP_VOICE_DATA:
                voice.write(data, 0, data.length);
                listener.onVoiceChunk(data, false, null);
                break;
            case HuwoGlassesProtocol.UP_VOICE_END:
                // Example: data packets of 200, 200 and 50 bytes give 450 bytes of PCM and a
                // 494-byte WAV file.
                byte[] pcm = voice.toByteArray();
                voice.reset();
                listener.onVoiceChunk(pcm, true, writeWav(pcm));
                break;
            case HuwoGlassesProtocol.UP_CANCEL_TTS:
                listener.onCancelTts();
                break;
            case HuwoGlassesProtocol.UP_HD_FAIL:
                // Example: a first byte of 1 gives "0x01"; an empty payload gives a null reason.
                listener.onHdFail(data.length > 0 ? String.format(Locale.US, "0x%02X", data[0]) : null);
                break;
            case HuwoGlassesProtocol.UP_BATTERY:
                // Masked to unsigned, so a byte of 0xC8 reads as 200, not -56; an empty payload
                // keeps the old value.
                if (data.length > 0) battery = data[0] & 0xFF;
                break;
            case HuwoGlassesProtocol.UP_WIFI_NAME:
                // trim also strips NUL and other control characters at either end.
                wifiName = new String(data, StandardCharsets.UTF_8).trim();
                break;
            case HuwoGlassesProtocol.UP_THUMB_COUNT:
                int n = 0;
                // Big-endian: bytes 0x01, 0x02 give 258; no bytes give 0, and beyond four bytes
                // only the last four stay in the int.
                for (byte b : data) n = (n << 8) | (b & 0xFF);
                thumbCount = n;
                break;
            default:
                break;
        }
    }

    private void onFileBytes(byte[] value) {
        HuwoGlassesProtocol.UartAssembler.Result r = fileAssembler.feed(value);
        // A null result is ignored; an image is checked and saved only once the assembler returns
        // one.
        if (r == null) return;
        // Fails on no bytes or fewer than the declared total, e.g. "incomplete 300/450"; a null
        // expectedTotal skips the size check.
        if (r.bytes.length == 0 || (r.expectedTotal != null && r.bytes.length < r.expectedTotal)) {
            listener.onHdFail("incomplete " + r.bytes.length + "/" + r.expectedTotal);
            return;
        }
        File f = new File(context.getFilesDir(), "huwo_hd_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(r.bytes);
        } catch (IOException e) {
            listener.onHdFail("write " + e.getMessage());
            return;
        }
        // The glasses are told the file is done only after it is saved; a failed save skips this.
        sendCmd(HuwoGlassesProtocol.CMD_FILE_DONE, null);
        listener.onHdImage(f, r.fileType);
    }

    private File writeWav(byte[] pcm) {
        File f = new File(context.getCacheDir(), "huwo_voice_" + System.currentTimeMillis() + ".wav");
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian fields: RIFF size 36 + data, fmt size 16, format 1 (PCM), 1 channel, 16000
        // Hz, byte rate 16000 * 2 = 32000, block align 2, 16 bits, data size; for 450 PCM bytes
        // the RIFF size is 486.
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(VOICE_SAMPLE_RATE).putInt(VOICE_SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(h.array());
            out.write(pcm);
            return f;
        } catch (IOException e) {
            log("语音保存失败: " + e.getMessage());
            // The final voice chunk still goes out with its bytes when this returns null.
            return null;
        }
    }

    public JSONObject statusJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("connected", isConnected())
                    .put("deviceId", deviceId)
                    .put("deviceName", deviceName)
                    .put("bluetoothOn", isBluetoothOn())
                    .put("scanning", scanning)
                    .put("battery", battery)
                    .put("wifiName", wifiName)
                    .put("thumbCount", thumbCount);
        } catch (JSONException ignored) { /* ignore */ }
        return o;
    }

    private String nameOf(BluetoothDevice d) {
        try {
            String n = d.getName();
            return n != null ? n : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    private void log(String msg) {
        if (listener != null) listener.onLog(msg);
    }
}
