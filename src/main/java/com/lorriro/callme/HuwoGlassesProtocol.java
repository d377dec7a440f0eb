/*
 * Defines the Bluetooth LE wire protocol for the glasses: GATT ids, command codes, builders and
 * parsers for three framings. Outgoing commands are framed by buildAppPacket with an AB 55 header
 * and an additive checksum. Incoming notification bytes are buffered by BleCmdAssembler and split
 * into AC 55 frames via parseBleCmd. A separate byte stream is assembled by UartAssembler from 52
 * 58 … 58 52 frames into whole files. Both assemblers keep partial frames between feed calls and
 * guard their buffers with synchronized methods. A device-name check and a time encoder support
 * connecting and clock sync.
 */
package com.lorriro.callme;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class HuwoGlassesProtocol {

    /**
     * Sixteen-bit short ids are expanded onto the Bluetooth base UUID by uuidFromShort. CCCD_UUID
     * is the standard descriptor used to switch notifications on for a characteristic.
     */
    public static final UUID SERVICE_UUID = uuidFromShort("aa12");
    public static final UUID WRITE_UUID = uuidFromShort("aa13");
    public static final UUID CMD_NOTIFY_UUID = uuidFromShort("aa14");
    public static final UUID IMAGE_NOTIFY_UUID = uuidFromShort("aa15");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * AB 55 starts outgoing command frames and AC 55 starts incoming command frames. File frames
     * start with 52 58 and end with 58 52.
     */
    public static final byte[] APP_HEADER = new byte[]{(byte) 0xAB, 0x55};
    public static final byte[] BLE_HEADER = new byte[]{(byte) 0xAC, 0x55};
    public static final byte[] UART_HEADER = new byte[]{0x52, 0x58};
    public static final byte[] UART_TAIL = new byte[]{0x58, 0x52};

    // APP -> Glasses
    public static final int CMD_SYNC_TIME = 0x59;
    public static final int CMD_GET_STATUS = 0x45;
    public static final int CMD_TAKE_PHOTO = 0x22;
    public static final int CMD_OPEN_WIFI = 0x39;
    public static final int CMD_INTERRUPT_VOICE = 0x56;
    public static final int CMD_GET_VERSION = 0x55;
    public static final int CMD_FILE_DONE = 0x44;
    public static final int CMD_GET_THUMB_COUNT = 0x40;
    public static final int CMD_RESEND_VOICE = 0x57;

    // Glasses -> APP
    public static final int UP_ACTION_SYNC = 0x45;
    public static final int UP_VOICE_DATA = 0x46;
    public static final int UP_ABORT_ASR = 0x49;
    public static final int UP_WIFI_NAME = 0x25;
    public static final int UP_THUMB_COUNT = 0x42;
    public static final int UP_CANCEL_TTS = 0x51;
    public static final int UP_HD_FAIL = 0x52;
    public static final int UP_BATTERY = 0x53;

    public static final int PHOTO_ONLY = 0x30;
    public static final int PHOTO_HD_FOR_AI = 0x31;

    public static final int UART_FILE_INFO = 0x97;
    public static final int UART_FILE_DATA = 0x98;
    public static final int UART_FILE_END = 0x99;
    /**
     * These reuse the codes of UART_FILE_INFO and UART_FILE_END, so a code value alone does not
     * say which meaning applies.
     */
    public static final int UP_VOICE_START = 0x97;
    public static final int UP_VOICE_END = 0x99;

    /**
     * Byte indices into the action-sync payload read by parseActionSync.
     */
    public static final int ACT_REC = 0;
    public static final int ACT_VIDEO = 1;
    public static final int ACT_CAPTURE = 2;
    public static final int ACT_SLIDE_LARGE = 3;
    public static final int ACT_SLIDE_SMALL = 4;
    public static final int ACT_NOD = 5;
    public static final int ACT_SHAKE = 6;
    public static final int ACT_PLAY = 7;
    public static final int ACT_DOUBLE_TAP = 8;

    // 蓝牙名兜底识别用的 token。
    private static final String[] DEVICE_NAME_TOKENS = new String[]{
            "E08", "E06", "E09", "E12", "乐奇",
    };

    /** 按蓝牙设备名兜底判断是否为支持的眼镜。 */
    public static boolean isHuwoGlassesDeviceName(String name) {
        if (name == null) return false;
        String n = name.trim();
        if (n.isEmpty()) return false;
        // Latin tokens are compared after upper-casing in the US locale, so locale case rules
        // cannot change the match. For example "my-e08 pro" becomes "MY-E08 PRO" and matches E08.
        // The Chinese token is matched on the trimmed name as is.
        String upper = n.toUpperCase(Locale.US);
        for (String token : DEVICE_NAME_TOKENS) {
            if (token == null || token.isEmpty()) continue;
            if (token.equals("乐奇")) {
                if (n.contains("乐奇")) return true;
            } else if (upper.contains(token.toUpperCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    private HuwoGlassesProtocol() {}

    /**
     * Each flag mirrors one payload byte. rawLen lets callers tell a payload too short to carry a
     * flag from a flag that is really off.
     */
    public static class ActionFlags {
        public boolean recording;
        public boolean video;
        public boolean capture;
        public boolean slideLarge;
        public boolean slideSmall;
        public boolean nod;
        public boolean shake;
        public boolean play;
        public boolean doubleTap;
        public int rawLen;
    }

    public static ActionFlags parseActionSync(byte[] data) {
        // A null payload yields all flags false and rawLen 0.
        ActionFlags f = new ActionFlags();
        if (data == null) return f;
        f.recording = flag(data, ACT_REC);
        f.video = flag(data, ACT_VIDEO);
        f.capture = flag(data, ACT_CAPTURE);
        f.slideLarge = flag(data, ACT_SLIDE_LARGE);
        f.slideSmall = flag(data, ACT_SLIDE_SMALL);
        f.nod = flag(data, ACT_NOD);
        f.shake = flag(data, ACT_SHAKE);
        f.play = flag(data, ACT_PLAY);
        f.doubleTap = flag(data, ACT_DOUBLE_TAP);
        f.rawLen = data.length;
        return f;
    }

    private static boolean flag(byte[] d, int idx) {
        // Only a byte equal to exactly 1 counts as set, so 2 or 0xFF read as false. A missing
        // index also reads as false instead of throwing.
        return d.length > idx && (d[idx] & 0xFF) == 1;
    }

    public static UUID uuidFromShort(String shortId) {
        // Lower-casing uses the default locale. For example "aa12" gives
        // 0000aa12-0000-1000-8000-00805f9b34fb, an 8-digit id fills the first group, and any other
        // length must already be a full UUID string or UUID.fromString throws.
        String s = shortId.toLowerCase().replace("-", "");
        if (s.length() == 4) {
            return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
        }
        if (s.length() == 8) {
            return UUID.fromString(s + "-0000-1000-8000-00805f9b34fb");
        }
        return UUID.fromString(shortId);
    }

    /** 构建 APP 帧：AB55 + len16 + cmd + payload + sum */
    public static byte[] buildAppPacket(int cmd, byte[] payload) {
        // A null payload is sent as one zero byte, so every frame carries at least one payload
        // byte.
        if (payload == null) payload = new byte[]{0};
        // The body counts the cmd byte, the payload and the checksum byte. For example cmd 0x45
        // with a null payload gives bodyLen 3 and the frame AB 55 00 03 45 00 45.
        int bodyLen = 1 + payload.length + 1;
        byte[] out = new byte[4 + bodyLen];
        out[0] = APP_HEADER[0];
        out[1] = APP_HEADER[1];
        out[2] = (byte) ((bodyLen >> 8) & 0xFF);
        out[3] = (byte) (bodyLen & 0xFF);
        out[4] = (byte) (cmd & 0xFF);
        System.arraycopy(payload, 0, out, 5, payload.length);
        // The checksum is the low byte of the sum of cmd and payload bytes, excluding header and
        // length. For example cmd 0x22 with payload 0x31 gives 0x53.
        int sum = cmd & 0xFF;
        for (byte b : payload) sum += b & 0xFF;
        out[out.length - 1] = (byte) (sum & 0xFF);
        return out;
    }

    public static class ParsedCmd {
        public final int cmd;
        public final byte[] data;

        public ParsedCmd(int cmd, byte[] data) {
            this.cmd = cmd;
            // data is never null, so callers can read data.length without a check.
            this.data = data != null ? data : new byte[0];
        }
    }

    /** 解析 AC55 流缓冲，跳过帧头前杂音，可提取多帧命令。 */
    public static class BleCmdAssembler {
        /**
         * Holds bytes received but not yet consumed as a complete frame, carried across feed
         * calls.
         */
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        public synchronized void reset() {
            buf.reset();
        }

        /**
         * Appends the chunk to the buffer and extracts every complete frame now present, in
         * arrival order. Skipped bytes before headers are reported in rawBeforeHeader. A null or
         * empty chunk returns an empty result without rescanning.
         */
        public synchronized FeedResult feed(byte[] chunk) {
            FeedResult result = new FeedResult();
            if (chunk == null || chunk.length == 0) return result;
            try {
                buf.write(chunk);
            } catch (Exception ignored) {
                return result;
            }
            byte[] all = buf.toByteArray();
            int i = 0;
            final ByteArrayOutputStream rawBefore = new ByteArrayOutputStream();
            // Six bytes is the smallest frame: header, two length bytes, cmd and checksum. Fewer
            // remaining bytes stay buffered.
            while (i + 6 <= all.length) {
                int start = indexOfHeader(all, BLE_HEADER, i);
                if (start < 0) {
                    // 超过 4096 字节仍无帧头：杂音移入 rawBeforeHeader，只保留最后一个字节。
                    if (all.length - i > 4096) {
                        rawBefore.write(all, i, all.length - i - 1);
                        // The last byte is kept because it may be the first half of a header split
                        // across chunks.
                        byte[] keep = Arrays.copyOfRange(all, all.length - 1, all.length);
                        buf.reset();
                        try {
                            buf.write(keep);
                        } catch (Exception ignored) {
                        }
                        result.rawBeforeHeader = rawBefore.toByteArray();
                    }
                    // With 4096 bytes or fewer and no header, the buffer is left as is and scanned
                    // again on the next feed.
                    break;
                }
                if (start > i) {
                    rawBefore.write(all, i, start - i);
                }
                // The header is here but its length bytes have not arrived, so the buffer is cut
                // back to start at the header.
                if (start + 4 > all.length) {
                    byte[] rest = Arrays.copyOfRange(all, start, all.length);
                    buf.reset();
                    try {
                        buf.write(rest);
                    } catch (Exception ignored) {
                    }
                    break;
                }
                int bodyLen = ((all[start + 2] & 0xFF) << 8) | (all[start + 3] & 0xFF);
                // A length outside 2..2048 means this AC 55 was not a real header, so scanning
                // resumes one byte later.
                if (bodyLen < 2 || bodyLen > 2048) {
                    i = start + 1;
                    continue;
                }
                int frameLen = 4 + bodyLen;
                // An incomplete frame is kept from its header onward until more bytes arrive.
                if (start + frameLen > all.length) {
                    byte[] rest = Arrays.copyOfRange(all, start, all.length);
                    buf.reset();
                    try {
                        buf.write(rest);
                    } catch (Exception ignored) {
                    }
                    break;
                }
                byte[] packet = Arrays.copyOfRange(all, start, start + frameLen);
                ParsedCmd parsed = parseBleCmd(packet);
                if (parsed != null) {
                    result.cmds.add(parsed);
                }
                // After a frame the buffer is cut to the remaining bytes and the scan restarts at
                // index 0 of that copy. The emptied-buffer case exits the loop because i is then
                // past the end.
                i = start + frameLen;
                if (i >= all.length) {
                    buf.reset();
                    continue;
                }
                byte[] rest = Arrays.copyOfRange(all, i, all.length);
                buf.reset();
                try {
                    buf.write(rest);
                } catch (Exception ignored) {
                }
                all = buf.toByteArray();
                i = 0;
            }
            // Noise that was skipped between frames is reported even when the scan ends without
            // the 4096-byte flush.
            if (rawBefore.size() > 0) {
                result.rawBeforeHeader = rawBefore.toByteArray();
            }
            return result;
        }

        /**
         * Returns the first index at or after from where the whole needle matches, or -1 if it
         * does not fit in the remaining bytes.
         */
        private static int indexOfHeader(byte[] src, byte[] needle, int from) {
            scan:
            for (int i = from; i <= src.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (src[i + j] != needle[j]) continue scan;
                }
                return i;
            }
            return -1;
        }

        public static final class FeedResult {
            public final List<ParsedCmd> cmds = new ArrayList<>();
            /**
             * Empty unless some bytes were skipped before a header during this feed.
             */
            public byte[] rawBeforeHeader = new byte[0];
        }
    }

    /** 解析 AC55 帧 */
    public static ParsedCmd parseBleCmd(byte[] packet) {
        // Needs at least 6 bytes, the AC 55 header and a body as long as its length field.
        // Otherwise it returns null.
        if (packet == null || packet.length < 6) return null;
        if ((packet[0] & 0xFF) != (BLE_HEADER[0] & 0xFF) ||
                (packet[1] & 0xFF) != (BLE_HEADER[1] & 0xFF)) {
            return null;
        }
        int len = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
        if (packet.length < 4 + len) return null;
        int cmd = packet[4] & 0xFF;
        // The length counts cmd and checksum, so data excludes both. For example AC 55 00 03 53 64
        // xx gives cmd 0x53 and data {0x64}.
        int dataLen = Math.max(0, len - 2);
        byte[] data = new byte[dataLen];
        if (dataLen > 0) {
            System.arraycopy(packet, 5, data, 0, dataLen);
        }
        return new ParsedCmd(cmd, data);
    }

    /** 从 RX 流中组装 52 58 文件帧 */
    public static class UartAssembler {
        public static class Result {
            public final int fileType;
            public final byte[] bytes;
            /**
             * null when no FILE_INFO frame arrived before FILE_END. Callers can compare it with
             * bytes.length.
             */
            public final Integer expectedTotal;

            public Result(int fileType, byte[] bytes, Integer expectedTotal) {
                this.fileType = fileType;
                this.bytes = bytes;
                this.expectedTotal = expectedTotal;
            }
        }

        /**
         * buf holds unconsumed stream bytes. file, expectedTotal and fileType accumulate one file
         * across many feed calls until FILE_END or reset.
         */
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final ByteArrayOutputStream file = new ByteArrayOutputStream();
        private Integer expectedTotal;
        private Integer fileType;

        public synchronized void reset() {
            buf.reset();
            file.reset();
            expectedTotal = null;
            fileType = null;
        }

        /**
         * Returns at most one completed file per call, or null. Bytes after a completed file stay
         * buffered and are scanned only on the next call with a non-empty chunk.
         */
        public synchronized Result feed(byte[] chunk) {
            if (chunk == null || chunk.length == 0) return null;
            try {
                buf.write(chunk);
            } catch (Exception ignored) {
                return null;
            }
            byte[] all = buf.toByteArray();
            int i = 0;
            Result done = null;
            while (i + 6 <= all.length) {
                int start = indexOf(all, UART_HEADER, i);
                if (start < 0) {
                    // Without a header only the last byte is kept, since it may start a 52 58
                    // header split across chunks.
                    byte[] rest = Arrays.copyOfRange(all, Math.max(0, all.length - 1), all.length);
                    buf.reset();
                    try {
                        buf.write(rest);
                    } catch (Exception ignored) {
                    }
                    break;
                }
                // If the length bytes are still missing, the whole buffer is left unchanged for
                // the next feed.
                if (start + 4 > all.length) break;
                int payloadLen = ((all[start + 2] & 0xFF) << 8) | (all[start + 3] & 0xFF);
                // payloadLen covers the cmd byte and everything up to the tail. For example
                // payloadLen 6 gives a 12-byte frame including the header, length and tail.
                int frameLen = 4 + payloadLen + 2;
                if (start + frameLen > all.length) {
                    byte[] rest = Arrays.copyOfRange(all, start, all.length);
                    buf.reset();
                    try {
                        buf.write(rest);
                    } catch (Exception ignored) {
                    }
                    break;
                }
                // A frame whose tail bytes do not match is treated as a false header, and scanning
                // resumes one byte later.
                if (all[start + frameLen - 2] != UART_TAIL[0] || all[start + frameLen - 1] != UART_TAIL[1]) {
                    i = start + 1;
                    continue;
                }
                int cmd = all[start + 4] & 0xFF;
                if (cmd == UART_FILE_INFO && payloadLen >= 6) {
                    // The total is a big-endian 32-bit count at offsets 5..8 and the file type
                    // sits at offset 9. Resetting file drops any partial data from an earlier,
                    // unfinished transfer.
                    int total = ((all[start + 5] & 0xFF) << 24)
                            | ((all[start + 6] & 0xFF) << 16)
                            | ((all[start + 7] & 0xFF) << 8)
                            | (all[start + 8] & 0xFF);
                    expectedTotal = total;
                    fileType = all[start + 9] & 0xFF;
                    file.reset();
                } else if (cmd == UART_FILE_DATA && payloadLen >= 6) {
                    // Data frames carry the cmd byte, four skipped bytes, the data and one
                    // trailing byte before the tail. For example payloadLen 10 yields 4 data bytes
                    // starting at start + 9.
                    int dataOff = start + 4 + 1 + 4;
                    int dataLen = payloadLen - 1 - 4 - 1;
                    if (dataLen > 0) {
                        file.write(all, dataOff, dataLen);
                    }
                } else if (cmd == UART_FILE_END) {
                    byte[] bytes = file.toByteArray();
                    // The type defaults to 2 when no FILE_INFO was seen. State is cleared
                    // afterward so the next file starts empty.
                    done = new Result(
                            fileType != null ? fileType : 2,
                            bytes,
                            expectedTotal
                    );
                    file.reset();
                    expectedTotal = null;
                    fileType = null;
                }
                i = start + frameLen;
                if (i >= all.length) {
                    buf.reset();
                    break;
                }
                byte[] rest = Arrays.copyOfRange(all, i, all.length);
                buf.reset();
                try {
                    buf.write(rest);
                } catch (Exception ignored) {
                }
                all = buf.toByteArray();
                i = 0;
                // Stopping here keeps one completed file per call, leaving later frames in buf.
                if (done != null) {
                    break;
                }
            }
            return done;
        }

        /**
         * Same forward scan as indexOfHeader: it returns the first full match at or after from, or
         * -1.
         */
        private static int indexOf(byte[] src, byte[] needle, int from) {
            scan:
            for (int i = from; i <= src.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (src[i + j] != needle[j]) continue scan;
                }
                return i;
            }
            return -1;
        }
    }

    /** 当前时间 7 字节：年2大端 + 月 + 日 + 时 + 分 + 秒 */
    public static byte[] nowTimeBytes() {
        // Uses the default time zone. The year is split high byte first, and Calendar's zero-based
        // month is shifted to 1..12.
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DAY_OF_MONTH);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int mi = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);
        return new byte[]{
                (byte) ((y >> 8) & 0xFF), (byte) (y & 0xFF),
                (byte) m, (byte) d, (byte) h, (byte) mi, (byte) s
        };
    }
}
