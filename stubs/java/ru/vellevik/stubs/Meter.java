// Stands in for a meter (TV7, Piterflow, Adi) on the far side of a USB adapter: a Modbus slave
// with its own memory that answers RTU and ASCII frames at its net address.
package ru.vellevik.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Memory is the little-endian image that the app's fromBuffer methods parse: register r holds
 * bytes 2r (low) and 2r+1 (high); on the wire a register goes high byte first. Directives (one a
 * line, '#' starts a comment): {@code ir <reg> <values...>}, {@code hr <reg> <values...>},
 * {@code rec <file> <record> <values...>}; see {@link #values}. A file record read longer than the
 * record is padded with 0. Subclasses answer 0x48 through {@link #readWrite48}, whose arrays are
 * little-endian images too (dataW is empty when nothing is written), may read input registers
 * with {@link #input}, and may add their own directive words through {@link #directive}.
 */
public class Meter {

    /** An exception reply; for 0x48 the code is the read error and the write error is 0. */
    public static class ModbusException extends RuntimeException {
        public final int code;

        public ModbusException(int code) {
            super("Modbus exception " + code);
            this.code = code;
        }
    }

    private final int mAddress;
    private boolean mRtu = true;
    private boolean mAscii = true;
    private String mFrame = "8N1";
    private final Map<Integer, Integer> mInput = new HashMap<>();
    private final Map<Integer, Integer> mHolding = new HashMap<>();
    private final Map<Integer, Map<Integer, byte[]>> mFiles = new HashMap<>();

    public Meter(int address) {
        mAddress = address;
    }

    /** Reads stubs/data/&lt;kind&gt;.txt (relative to the project dir) into a new meter. */
    public static Meter load(String kind, int address) {
        Meter meter = new Meter(address);
        if (kind.equals("tv7")) meter = new Tv7Meter(address);
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/data", kind + ".txt"), StandardCharsets.UTF_8))
                meter.apply(line);
        } catch (IOException e) {
            throw new IllegalArgumentException("no data for meter kind " + kind, e);
        }
        return meter;
    }

    public void speaks(boolean rtu, boolean ascii) {
        mRtu = rtu;
        mAscii = ascii;
    }

    /** Its serial line's data bits, parity (NOEMS) and stop bits, e.g. "8E2"; 8N1 unless told. */
    public void frame(String frame) {
        mFrame = frame;
    }

    String frame() {
        return mFrame;
    }

    /** One directive; an unknown word throws IllegalArgumentException. */
    public synchronized void apply(String line) {
        String[] t = tokens(line);
        if (t.length == 0)
            return;
        switch (t[0]) {
            case "ir":
                store(mInput, (int) number(t[1]), values(t, 2));
                break;
            case "hr":
                store(mHolding, (int) number(t[1]), values(t, 2));
                break;
            case "rec":
                mFiles.computeIfAbsent((int) number(t[1]), f -> new HashMap<>()).put((int) number(t[2]), values(t, 3));
                break;
            default:
                if (!directive(t[0], t))
                    throw new IllegalArgumentException("unknown directive: " + line);
        }
    }

    /** A subclass's own directive words; false = unknown. */
    protected boolean directive(String word, String[] tokens) {
        return false;
    }

    /** Function 0x48: reads lenR registers from startR and writes dataW at startW in one request. */
    protected byte[] readWrite48(int startR, int lenR, int startW, byte[] dataW) {
        throw new ModbusException(1);
    }

    /** The image of count input registers from start; exception 2 if one of them is not held. */
    protected synchronized byte[] input(int start, int count) {
        return registers(mInput, start, count);
    }

    private static byte[] registers(Map<Integer, Integer> table, int start, int count) {
        byte[] image = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            Integer v = table.get(start + i);
            if (v == null)
                throw new ModbusException(2);
            image[i * 2] = (byte) (int) v;
            image[i * 2 + 1] = (byte) (v >> 8);
        }
        return image;
    }

    /** Stores an image from register start on; an odd length is padded with 0. */
    private static void store(Map<Integer, Integer> table, int start, byte[] image) {
        for (int i = 0; i < image.length; i += 2)
            table.put(start + i / 2, (image[i] & 0xFF) | (i + 1 < image.length ? (image[i + 1] & 0xFF) << 8 : 0));
    }

    //region Values

    /** Parses values from tokens[from] on into their little-endian bytes. */
    public static byte[] values(String[] tokens, int from) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = from;
        while (i < tokens.length) {
            String word = tokens[i++];
            switch (word) {
                case "u8":
                    out.write((int) number(tokens[i++]));
                    break;
                case "u16":
                case "i16":
                    little(out, number(tokens[i++]), 2);
                    break;
                case "u32":
                case "i32":
                    little(out, number(tokens[i++]), 4);
                    break;
                case "f32":
                    little(out, Float.floatToIntBits(Float.parseFloat(tokens[i++])), 4);
                    break;
                case "f64":
                    little(out, Double.doubleToLongBits(Double.parseDouble(tokens[i++])), 8);
                    break;
                case "hex": {
                    String hex = tokens[i++];
                    for (int k = 0; k + 1 < hex.length(); k += 2)
                        out.write(Integer.parseInt(hex.substring(k, k + 2), 16));
                    break;
                }
                case "str":
                case "cp1251": {
                    int n = (int) number(tokens[i++]);
                    Charset cs = word.equals("str") ? StandardCharsets.US_ASCII : Charset.forName("windows-1251");
                    byte[] text = tokens[i++].getBytes(cs);
                    if (text.length > n)
                        throw new IllegalArgumentException("text longer than " + n + ": " + tokens[i - 1]);
                    out.write(text, 0, text.length);
                    out.write(new byte[n - text.length], 0, n - text.length);
                    break;
                }
                case "zero": {
                    int n = (int) number(tokens[i++]);
                    out.write(new byte[n], 0, n);
                    break;
                }
                case "crc32": {
                    CRC32 crc = new CRC32();
                    crc.update(out.toByteArray());
                    little(out, crc.getValue(), 4);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown value type: " + word);
            }
        }
        return out.toByteArray();
    }

    private static void little(ByteArrayOutputStream out, long v, int n) {
        for (int k = 0; k < n; k++)
            out.write((int) (v >> (8 * k)));
    }

    /** Decimal, or hex after 0x. */
    private static long number(String s) {
        boolean minus = s.startsWith("-");
        String digits = minus ? s.substring(1) : s;
        long v = digits.startsWith("0x") || digits.startsWith("0X") ? Long.parseLong(digits.substring(2), 16) : Long.parseLong(digits);
        return minus ? -v : v;
    }

    /** Splits a line at blanks, keeping "quoted text" whole; '#' outside quotes starts a comment. */
    private static String[] tokens(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = null;
        boolean quoted = false;
        for (char ch : line.toCharArray()) {
            if (quoted) {
                if (ch == '"') {
                    quoted = false;
                    out.add(cur.toString());
                    cur = null;
                } else
                    cur.append(ch);
            } else if (ch == '#')
                break;
            else if (ch == '"') {
                quoted = true;
                cur = new StringBuilder();
            } else if (Character.isWhitespace(ch)) {
                if (cur != null)
                    out.add(cur.toString());
                cur = null;
            } else {
                if (cur == null)
                    cur = new StringBuilder();
                cur.append(ch);
            }
        }
        if (cur != null)
            out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    //endregion

    //region Wire

    /**
     * One message from the line (the app writes a whole frame, then the line goes quiet): the
     * framed reply, or null when it is no frame this meter speaks or not at its address.
     */
    synchronized byte[] answer(byte[] message) {
        int n = message.length;
        boolean ascii = mAscii && n >= 3 && message[0] == ':' && message[n - 2] == '\r' && message[n - 1] == '\n';
        byte[] pdu;
        if (ascii) {
            byte[] raw = new byte[(n - 3) / 2];
            try {
                for (int i = 0; i < raw.length; i++)
                    raw[i] = (byte) Integer.parseInt(new String(message, 1 + i * 2, 2, StandardCharsets.US_ASCII), 16);
            } catch (NumberFormatException e) {
                return null;
            }
            if (raw.length < 2 || lrc(raw, raw.length - 1) != raw[raw.length - 1])
                return null;
            pdu = Arrays.copyOf(raw, raw.length - 1);
        } else {
            if (!mRtu || n < 4 || crc16(message, n - 2) != ((message[n - 2] & 0xFF) | (message[n - 1] & 0xFF) << 8))
                return null;
            pdu = Arrays.copyOf(message, n - 2);
        }
        if ((pdu[0] & 0xFF) != mAddress)
            return null;
        return frame(reply(pdu), ascii);
    }

    private byte[] reply(byte[] pdu) {
        int function = pdu[1] & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(pdu[0]);
        out.write(function);
        try {
            switch (function) {
                case 0x03:
                case 0x04: {
                    byte[] image = registers(function == 0x04 ? mInput : mHolding, word(pdu, 2), word(pdu, 4));
                    out.write(image.length);
                    wire(out, image);
                    break;
                }
                case 0x14: {
                    Map<Integer, byte[]> file = mFiles.get(word(pdu, 4));
                    if (file == null || pdu[3] != 6)
                        throw new ModbusException(2);
                    byte[] image = new byte[word(pdu, 8) * 2];
                    byte[] record = file.get(word(pdu, 6));
                    if (record == null)
                        Arrays.fill(image, (byte) 0xFF);
                    else
                        System.arraycopy(record, 0, image, 0, Math.min(record.length, image.length));
                    out.write(image.length + 2);
                    out.write(image.length + 1);
                    out.write(6);
                    wire(out, image);
                    break;
                }
                case 0x48: {
                    byte[] dataW = new byte[word(pdu, 8) * 2];
                    for (int i = 0; i < dataW.length; i += 2) {
                        dataW[i] = pdu[14 + i + 1];
                        dataW[i + 1] = pdu[14 + i];
                    }
                    byte[] image = readWrite48(word(pdu, 2), word(pdu, 4), word(pdu, 6), dataW);
                    out.write(0);
                    out.write(0);
                    out.write(pdu[12]);
                    out.write(pdu[13]);
                    wire(out, Arrays.copyOf(image, word(pdu, 4) * 2));
                    break;
                }
                default:
                    throw new ModbusException(1);
            }
            return out.toByteArray();
        } catch (ModbusException e) {
            if (function == 0x48)
                return new byte[]{pdu[0], (byte) 0xC8, (byte) e.code, 0, pdu[12], pdu[13]};
            return new byte[]{pdu[0], (byte) (function | 0x80), (byte) e.code};
        }
    }

    private static int word(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    /** Registers go high byte first on the wire. */
    private static void wire(ByteArrayOutputStream out, byte[] image) {
        for (int i = 0; i < image.length; i += 2) {
            out.write(image[i + 1]);
            out.write(image[i]);
        }
    }

    private static byte[] frame(byte[] pdu, boolean ascii) {
        if (ascii) {
            StringBuilder s = new StringBuilder(":");
            for (byte b : pdu)
                s.append(String.format("%02X", b & 0xFF));
            s.append(String.format("%02X\r\n", lrc(pdu, pdu.length) & 0xFF));
            return s.toString().getBytes(StandardCharsets.US_ASCII);
        }
        int crc = crc16(pdu, pdu.length);
        byte[] out = Arrays.copyOf(pdu, pdu.length + 2);
        out[pdu.length] = (byte) crc;
        out[pdu.length + 1] = (byte) (crc >> 8);
        return out;
    }

    /** CRC16/Modbus: reflected 0xA001, init 0xFFFF. */
    private static int crc16(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    /** LRC: two's complement of the byte sum. */
    private static byte lrc(byte[] b, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++)
            sum += b[i] & 0xFF;
        return (byte) -sum;
    }

    //endregion
}
