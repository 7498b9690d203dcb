// Stand-in for the device maker's BLE packet codec (cn.galvilio.icbleprotocol), which cannot be had.
// It uses a framing of its own, not the maker's; the stand-in BLE devices use this same class.
//
// Ordinary versions: a message is one JSON object (UTF-8) whose first key is the version's command
// key ("package_type", "cmd", "resp_type" or "type", see cmdKey) holding the command number. The
// text plus one check byte (XOR of all text bytes) is cut into packets of at most 20 bytes, each
// starting with a header byte 0b1FLSSSSS: F = first packet, L = last packet of the message,
// S = sequence number 0..31 (wrapping). addData gives Perfect with data = the JSON text.
// RulerGem: JSON lines ended by '\r', cut into 20-byte chunks, no header.
// WeightScaleOTA, BaseSTOTA and the block packets of JumpRopeOTA are plain binary (see below).
package cn.galvilio.icbleprotocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ICBleProtocol {
    public enum ICBleProtocolVer {
        ICBleProtocolVerScale,
        ICBleProtocolVerBroadcastScale,
        ICBleProtocolVerAppBoradcast,
        ICBleProtocolVerBroadcastScaleBM15,
        ICBleProtocolVerScaleNew,
        ICBleProtocolVerScaleNew2,
        ICBleProtocolVerScaleA4,
        ICBleProtocolVerWeightGeneral,
        ICBleProtocolVerBalanceScale,
        ICBleProtocolVerKitchenScale,
        ICBleProtocolVerKitchenScaleGeneral,
        ICBleProtocolVerRuler,
        ICBleProtocolVerRulerGem,
        ICBleProtocolVerRulerGeneral,
        ICBleProtocolVerJumpRope,
        ICBleProtocolVerJumpRopeS2,
        ICBleProtocolVerJumpRopeSt,
        ICBleProtocolVerJumpRopeStHW,
        ICBleProtocolVerJumpRopeOTA,
        ICBleProtocolVerWeightScaleOTA,
        ICBleProtocolVerBaseSTOTA,
    }

    /** Largest packet encodeData makes (ATT payload at the default MTU). */
    private static final int PACKET_SIZE = 20;
    /** Jump-rope OTA: bytes of the firmware per group, and data bytes per block packet. */
    private static final int GROUP_SIZE = 1024;
    private static final int BLOCK_SIZE = 16;

    private static final int HEADER_MARK = 0x80;
    private static final int HEADER_FIRST = 0x40;
    private static final int HEADER_LAST = 0x20;
    private static final int SEQ_MASK = 0x1F;
    private static final int MAX_MESSAGE = 65536;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String HEX = "0123456789abcdef";

    private final ICBleProtocolVer _ver;
    private final ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
    private int _nextSeq = 0;
    private int _lastHeader = -1;
    private String _filePath;
    private byte[] _file;

    private ICBleProtocol(ICBleProtocolVer ver) {
        _ver = ver;
    }

    public static ICBleProtocol create(ICBleProtocolVer ver) {
        return new ICBleProtocol(ver);
    }

    /** The key that carries the command number in this version's JSON messages. */
    private String cmdKey() {
        if (_ver == null) {
            return "package_type";
        }
        switch (_ver) {
            case ICBleProtocolVerJumpRopeS2:
            case ICBleProtocolVerJumpRopeSt:
            case ICBleProtocolVerJumpRopeStHW:
            case ICBleProtocolVerWeightGeneral:
                return "cmd";
            case ICBleProtocolVerJumpRopeOTA:
                return "resp_type";
            case ICBleProtocolVerRulerGem:
                return "type";
            default:
                return "package_type";
        }
    }

    public ICBleProtocolPacketData addData(byte[] data) {
        return addData(data, null);
    }

    /** info (the St ropes' nodeId) is not used: the framing needs no context. */
    public ICBleProtocolPacketData addData(byte[] data, Map<String, Object> info) {
        if (_ver == ICBleProtocolVer.ICBleProtocolVerRulerGem) {
            return addLine(data);
        }
        if (data == null || data.length == 0 || (data[0] & HEADER_MARK) != HEADER_MARK) {
            resetBuffer();
            _lastHeader = -1;
            return packet(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError, null);
        }
        int header = data[0] & 0xFF;
        int seq = header & SEQ_MASK;
        if ((header & HEADER_FIRST) != 0) {
            resetBuffer();
        } else if (header == _lastHeader) {
            // The same packet again (e.g. a repeated advertisement): ignored.
            return packet(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect, null);
        } else if (seq != _nextSeq || _buffer.size() + data.length > MAX_MESSAGE) {
            resetBuffer();
            _lastHeader = -1;
            return packet(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError, null);
        }
        _buffer.write(data, 1, data.length - 1);
        _lastHeader = header;
        _nextSeq = (seq + 1) & SEQ_MASK;
        if ((header & HEADER_LAST) == 0) {
            return packet(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect, null);
        }
        byte[] all = _buffer.toByteArray();
        resetBuffer();
        if (all.length < 2) {
            return packet(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError, null);
        }
        byte[] text = new byte[all.length - 1];
        System.arraycopy(all, 0, text, 0, text.length);
        if (xor(text) != all[all.length - 1]) {
            return packet(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError, null);
        }
        return packet(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect, text);
    }

    public List<Map<String, Object>> decodeData(byte[] data, int type) {
        return decodeData(data, type, null);
    }

    /**
     * type 0: a message (addData's data, or one whole single-packet message as received, or for
     * RulerGem '\r'-ended lines) to its maps. type 1: load the OTA file info.get("filepath").
     * type 2: a DFU control notification (WeightScaleOTA). Never null; info is otherwise unused.
     */
    public List<Map<String, Object>> decodeData(byte[] data, int type, Map<String, Object> info) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (type == 1) {
            list.add(loadFileInfo(info));
        } else if (type == 2) {
            Map<String, Object> item = decodeDfuNotification(data);
            if (item != null) {
                list.add(item);
            }
        } else if (type == 0 && data != null && data.length > 0) {
            if (_ver == ICBleProtocolVer.ICBleProtocolVerRulerGem) {
                for (String line : new String(data, UTF8).split("\r")) {
                    addParsed(list, line);
                }
            } else if ((data[0] & HEADER_MARK) == HEADER_MARK) {
                // One whole message still in its single packet: header (first, last), text, check.
                if ((data[0] & (HEADER_FIRST | HEADER_LAST)) == (HEADER_FIRST | HEADER_LAST) && data.length >= 3) {
                    byte[] text = new byte[data.length - 2];
                    System.arraycopy(data, 1, text, 0, text.length);
                    if (xor(text) == data[data.length - 1]) {
                        addParsed(list, new String(text, UTF8));
                    }
                }
            } else {
                addParsed(list, new String(data, UTF8));
            }
        }
        return list;
    }

    public List<byte[]> encodeData(Map<String, Object> params, int cmd) {
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        if (_ver == ICBleProtocolVer.ICBleProtocolVerWeightScaleOTA) {
            return encodeDfu(params, cmd);
        }
        if (_ver == ICBleProtocolVer.ICBleProtocolVerBaseSTOTA) {
            return encodeBaseSt(params, cmd);
        }
        if (_ver == ICBleProtocolVer.ICBleProtocolVerJumpRopeOTA) {
            return encodeRopeOta(params, cmd);
        }
        String text = toJson(params, cmd);
        if (_ver == ICBleProtocolVer.ICBleProtocolVerRulerGem) {
            return cut((text + "\r").getBytes(UTF8), PACKET_SIZE);
        }
        return frame(text.getBytes(UTF8));
    }

    // ---- framing -------------------------------------------------------------------------------

    private List<byte[]> frame(byte[] text) {
        byte[] body = new byte[text.length + 1];
        System.arraycopy(text, 0, body, 0, text.length);
        body[text.length] = xor(text);
        List<byte[]> chunks = cut(body, PACKET_SIZE - 1);
        List<byte[]> packets = new ArrayList<byte[]>();
        for (int i = 0; i < chunks.size(); i++) {
            byte[] chunk = chunks.get(i);
            byte[] p = new byte[chunk.length + 1];
            p[0] = (byte) (HEADER_MARK | (i == 0 ? HEADER_FIRST : 0) | (i == chunks.size() - 1 ? HEADER_LAST : 0)
                    | (i & SEQ_MASK));
            System.arraycopy(chunk, 0, p, 1, chunk.length);
            packets.add(p);
        }
        return packets;
    }

    private static List<byte[]> cut(byte[] bytes, int size) {
        List<byte[]> list = new ArrayList<byte[]>();
        for (int off = 0; off < bytes.length; off += size) {
            int n = Math.min(size, bytes.length - off);
            byte[] p = new byte[n];
            System.arraycopy(bytes, off, p, 0, n);
            list.add(p);
        }
        return list;
    }

    private ICBleProtocolPacketData addLine(byte[] data) {
        if (data == null || data.length == 0) {
            return packet(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError, null);
        }
        _buffer.write(data, 0, data.length);
        byte[] all = _buffer.toByteArray();
        int end = all.length - 1;
        while (end >= 0 && all[end] != '\r') {
            end--;
        }
        if (end < 0) {
            if (all.length > MAX_MESSAGE) {
                resetBuffer();
                return packet(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError, null);
            }
            return packet(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect, null);
        }
        byte[] lines = new byte[end + 1];
        System.arraycopy(all, 0, lines, 0, lines.length);
        resetBuffer();
        _buffer.write(all, end + 1, all.length - end - 1);
        return packet(ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect, lines);
    }

    private void resetBuffer() {
        _buffer.reset();
        _nextSeq = 0;
    }

    private static ICBleProtocolPacketData packet(ICBleProtocolPacketData.ICBlePacketStatus status, byte[] data) {
        ICBleProtocolPacketData p = new ICBleProtocolPacketData();
        p.status = status;
        p.data = data != null ? data : new byte[0];
        return p;
    }

    private static byte xor(byte[] bytes) {
        int x = 0;
        for (byte b : bytes) {
            x ^= b;
        }
        return (byte) x;
    }

    // ---- JSON ----------------------------------------------------------------------------------

    private String toJson(Map<String, Object> params, int cmd) {
        String key = cmdKey();
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        appendString(sb, key);
        sb.append(':').append(cmd);
        for (Map.Entry<String, Object> e : params.entrySet()) {
            String k = String.valueOf(e.getKey());
            if (k.equals(key)) {
                continue;
            }
            sb.append(',');
            appendString(sb, k);
            sb.append(':');
            appendValue(sb, e.getValue());
        }
        return sb.append('}').toString();
    }

    private static void appendValue(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                sb.append("null");
            } else {
                // Always with a point or exponent, so it is read back as a Double.
                sb.append(v instanceof Float ? Float.toString((Float) v) : Double.toString(d));
            }
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v.toString());
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Object o : ((Map<?, ?>) v).entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                if (!first) {
                    sb.append(',');
                }
                first = false;
                appendString(sb, String.valueOf(e.getKey()));
                sb.append(':');
                appendValue(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection || v.getClass().isArray()) {
            Object[] items = v instanceof Collection ? ((Collection<?>) v).toArray() : null;
            int n = items != null ? items.length : Array.getLength(v);
            sb.append('[');
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                appendValue(sb, items != null ? items[i] : Array.get(v, i));
            }
            sb.append(']');
        } else if (v instanceof Enum) {
            appendString(sb, ((Enum<?>) v).name());
        } else {
            appendString(sb, v.toString());
        }
    }

    private static void appendString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append("\\u00").append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    private static void addParsed(List<Map<String, Object>> list, String text) {
        if (text.trim().length() == 0) {
            return;
        }
        try {
            Object v = new JSONTokener(text).nextValue();
            if (v instanceof JSONObject) {
                list.add(toMap((JSONObject) v));
            }
        } catch (Exception e) {
            // not a message of this framing: nothing decoded
        }
    }

    private static HashMap<String, Object> toMap(JSONObject o) throws Exception {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            map.put(k, toJava(o.get(k)));
        }
        return map;
    }

    private static Object toJava(Object v) throws Exception {
        if (v instanceof JSONObject) {
            return toMap((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < a.length(); i++) {
                list.add(toJava(a.get(i)));
            }
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    // ---- OTA files -----------------------------------------------------------------------------

    private byte[] file(Map<String, Object> params) {
        Object path = params != null ? params.get("filepath") : null;
        if (path == null) {
            return null;
        }
        if (_file == null || !path.toString().equals(_filePath)) {
            try {
                _file = Files.readAllBytes(new File(path.toString()).toPath());
                _filePath = path.toString();
            } catch (Exception e) {
                _file = null;
                _filePath = null;
            }
        }
        return _file;
    }

    /** code 0 and the sizes when the file reads and is not empty; code 1 unreadable, 2 empty. */
    private Map<String, Object> loadFileInfo(Map<String, Object> info) {
        _file = null;
        byte[] f = file(info);
        HashMap<String, Object> map = new HashMap<String, Object>();
        int size = f != null ? f.length : 0;
        map.put("code", f == null ? 1 : (size == 0 ? 2 : 0));
        map.put("file_size", size);
        ArrayList<Object> parts = new ArrayList<Object>();
        HashMap<String, Object> part = new HashMap<String, Object>();
        part.put("part_index", 0);
        part.put("part_size", size);
        part.put("group_count", (size + GROUP_SIZE - 1) / GROUP_SIZE);
        parts.add(part);
        map.put("partitions", parts);
        return map;
    }

    private static long crc32(byte[] f) {
        CRC32 crc = new CRC32();
        crc.update(f, 0, f.length);
        return crc.getValue();
    }

    private static void putLe32(byte[] b, int off, long v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    private static int intParam(Map<String, Object> params, String key, int def) {
        Object v = params.get(key);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    private static List<byte[]> one(byte[] p) {
        List<byte[]> list = new ArrayList<byte[]>();
        list.add(p);
        return list;
    }

    // ---- WeightScaleOTA: DFU control and image packets -----------------------------------------

    private List<byte[]> encodeDfu(Map<String, Object> params, int cmd) {
        byte[] f = file(params);
        int size = f != null ? f.length : 0;
        int type = intParam(params, "type", 0);
        switch (cmd) {
            case 1:
                return one(new byte[] {0x01, (byte) type});
            case 2: {
                byte[] p = new byte[4];
                putLe32(p, 0, size);
                return one(p);
            }
            case 3:
                return one(new byte[] {0x02, 0x00});
            case 4: {
                byte[] p = new byte[10];
                p[0] = 'I';
                p[1] = (byte) type;
                putLe32(p, 2, size);
                putLe32(p, 6, f != null ? crc32(f) : 0);
                return one(p);
            }
            case 5:
                return one(new byte[] {0x02, 0x01});
            case 6: {
                int prn = intParam(params, "prn", 0);
                return one(new byte[] {0x08, (byte) prn, (byte) (prn >> 8)});
            }
            case 7:
                return one(new byte[] {0x03});
            case 8: {
                int sent = Math.max(0, intParam(params, "sent_size", 0));
                int prn = intParam(params, "prn", 0);
                List<byte[]> list = new ArrayList<byte[]>();
                for (int off = sent; off < size && (prn <= 0 || list.size() < prn); off += PACKET_SIZE) {
                    byte[] p = new byte[Math.min(PACKET_SIZE, size - off)];
                    System.arraycopy(f, off, p, 0, p.length);
                    list.add(p);
                }
                return list;
            }
            case 9:
                return one(new byte[] {0x04});
            case 10:
                return one(new byte[] {0x05});
            default:
                return new ArrayList<byte[]>();
        }
    }

    private static Map<String, Object> decodeDfuNotification(byte[] d) {
        if (d == null || d.length < 3) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        int op = d[0] & 0xFF;
        if (op == 0x10) {
            map.put("opCode", op);
            map.put("requestOpCode", d[1] & 0xFF);
            map.put("status", d[2] & 0xFF);
        } else if (op == 0x11 && d.length >= 5) {
            map.put("opCode", op);
            map.put("receivedSize", (d[1] & 0xFF) | (d[2] & 0xFF) << 8 | (d[3] & 0xFF) << 16 | (d[4] & 0xFF) << 24);
        } else {
            return null;
        }
        return map;
    }

    // ---- BaseSTOTA: [op][addr LE32][length LE16][0][0] + data -----------------------------------

    private List<byte[]> encodeBaseSt(Map<String, Object> params, int cmd) {
        if (cmd == 255) {
            _file = null;
            _filePath = null;
            return new ArrayList<byte[]>();
        }
        byte[] f = file(params);
        int size = f != null ? f.length : 0;
        int op;
        byte[] data = new byte[0];
        if (cmd == 1) {
            op = 0x01;
        } else if (cmd == 2) {
            op = 0x09;
            data = new byte[8];
            putLe32(data, 0, size);
            putLe32(data, 4, f != null ? crc32(f) : 0);
        } else if (cmd == 3) {
            op = 0x03;
        } else if (cmd == 4) {
            op = 0x05;
            int from = Math.max(0, Math.min(size, intParam(params, "sentSize", 0)));
            int n = Math.max(0, Math.min(size - from, intParam(params, "size", 0)));
            data = new byte[n];
            if (n > 0) {
                System.arraycopy(f, from, data, 0, n);
            }
        } else if (cmd == 5) {
            op = 0x00;
        } else {
            return new ArrayList<byte[]>();
        }
        byte[] p = new byte[9 + data.length];
        p[0] = (byte) op;
        putLe32(p, 1, intParam(params, "addr", 0));
        p[5] = (byte) data.length;
        p[6] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, p, 9, data.length);
        return one(p);
    }

    // ---- JumpRopeOTA: JSON commands on the control characteristic, binary block packets ---------

    private List<byte[]> encodeRopeOta(Map<String, Object> params, int cmd) {
        byte[] f = file(params);
        int size = f != null ? f.length : 0;
        int part = intParam(params, "part_index", 0);
        if (cmd == 3) {
            // "block_index" is the group index (the worker's name for it).
            int group = intParam(params, "block_index", 0);
            List<byte[]> list = new ArrayList<byte[]>();
            int start = group * GROUP_SIZE;
            if (part != 0 || group < 0 || start >= size) {
                return list;
            }
            int end = Math.min(size, start + GROUP_SIZE);
            for (int off = start, i = 0; off < end; off += BLOCK_SIZE, i++) {
                int n = Math.min(BLOCK_SIZE, end - off);
                byte[] p = new byte[4 + n];
                p[0] = (byte) part;
                p[1] = (byte) group;
                p[2] = (byte) (group >> 8);
                p[3] = (byte) (i | (off + n >= end ? 0x80 : 0));
                System.arraycopy(f, off, p, 4, n);
                list.add(p);
            }
            return list;
        }
        HashMap<String, Object> msg = new HashMap<String, Object>(params);
        msg.remove("filepath");
        if (cmd == 1) {
            msg.put("part_count", size > 0 ? 1 : 0);
        } else if (cmd == 2) {
            msg.put("part_size", part == 0 ? size : 0);
            msg.put("group_count", part == 0 ? (size + GROUP_SIZE - 1) / GROUP_SIZE : 0);
            msg.put("group_size", GROUP_SIZE);
            msg.put("block_size", BLOCK_SIZE);
        }
        return frame(toJson(msg, cmd).getBytes(UTF8));
    }
}
