/*
 * Unit tests of Modbus request building and reply checking over Transport, with no device. Channel
 * records each written request and hands back a canned reply three bytes per read. Each test
 * builds a fresh Channel and Modbus and calls read_0x03_0x04 or read_0x14 in RTU or ASCII framing.
 * It then checks the sent bytes, the decoded data, the boolean result and the codes left in
 * mResultR and mResultG.
 */
package ru.vellevik.modbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import ru.vellevik.communications.Comm_Basic;
import ru.vellevik.service.Result;

public class ModbusTransportTest {

    /** A channel that keeps what is written and hands the reply back in pieces of 3 bytes, as a serial driver does. */
    static class Channel extends Comm_Basic {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        byte[] reply = new byte[0];
        /**
         * The read position in reply; it is never rewound, so each Channel serves one reply.
         */
        int pos;

        public boolean write(OutputStream log, OutputStream out, byte[] request, int size) {
            sent.write(request, 0, size);
            return true;
        }

        public boolean read(OutputStream log, OutputStream out, byte[] inArr, Result result) {
            // Example: a 9-byte reply comes back in three reads of 3 bytes; a fourth read gets n =
            // 0 and returns false.
            int n = Math.min(3, reply.length - pos);
            System.arraycopy(reply, pos, inArr, 0, n);
            pos += n;
            result.mRes = n;
            return n > 0;
        }

        public int getTimeout() { return 0; }
        public void setTimeout(int t) { }
        public boolean open(OutputStream log) { return true; }
        public boolean close(OutputStream log) { return true; }
        public int setBaudRate(int b) { return 0; }
        public void setParameters(int b, int d, int s, int p) { }
        public void quit() { }
        public void setUsbDevice(UsbDevice d) { }
        public void setUsbManager(UsbManager m) { }
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private boolean read04(Channel ch, Modbus m, Transport.Proto proto, byte[] data) {
        // Function 04 to slave 1, starting at register 0, for two registers.
        return m.read_0x03_0x04(null, null, 1, 0, 2, data, Modbus.FUNCTION_04, ch, proto, 300, 1);
    }

    @Test
    public void readsRegistersOverRtu() {
        Channel ch = new Channel();
        // registers 0x1702 and 0x0A0B, CRC16 low byte first
        ch.reply = bytes(0x01, 0x04, 0x04, 0x17, 0x02, 0x0A, 0x0B, 0x18, 0x97);
        byte[] data = new byte[4];

        assertTrue(read04(ch, new Modbus(new Transport()), Transport.Proto.MODBUS_RTU, data));
        // The request is slave 01, function 04, start 0000 and count 0002, followed by the CRC16
        // bytes 71 CB.
        assertArrayEquals(bytes(0x01, 0x04, 0x00, 0x00, 0x00, 0x02, 0x71, 0xCB), ch.sent.toByteArray());
        // The two bytes of each register land swapped, so 0x1702 is stored as 02 17.
        assertArrayEquals(bytes(0x02, 0x17, 0x0B, 0x0A), data);
    }

    @Test
    public void readsRegistersOverAscii() {
        Channel ch = new Channel();
        // The reply is framed as ':', hex, LRC and CRLF. The LRC C9 is the negated byte sum
        // 01+04+04+17+02+0A+0B = 0x37, kept to 8 bits.
        ch.reply = ascii(":0104041702" + "0A0B" + "C9\r\n");
        byte[] data = new byte[4];

        assertTrue(read04(ch, new Modbus(new Transport()), Transport.Proto.MODBUS_ASCII, data));
        // Here the LRC is F9 = 0x100 - (01+04+00+00+00+02).
        assertEquals(":010400000002F9\r\n", new String(ch.sent.toByteArray(), StandardCharsets.US_ASCII));
        assertArrayEquals(bytes(0x02, 0x17, 0x0B, 0x0A), data);
    }

    @Test
    public void refusesBadChecksums() {
        Channel rtu = new Channel();
        // The same frame with the last CRC byte off by one: 0x98 instead of 0x97.
        rtu.reply = bytes(0x01, 0x04, 0x04, 0x17, 0x02, 0x0A, 0x0B, 0x18, 0x98);
        Modbus m = new Modbus(new Transport());
        assertFalse(read04(rtu, m, Transport.Proto.MODBUS_RTU, new byte[4]));
        assertEquals(1, m.mResultG.mRes);

        Channel asc = new Channel();
        // LRC CA instead of the correct C9.
        asc.reply = ascii(":0104041702" + "0A0B" + "CA\r\n");
        assertFalse(read04(asc, new Modbus(new Transport()), Transport.Proto.MODBUS_ASCII, new byte[4]));
    }

    @Test
    public void exceptionReplyGivesItsCode() {
        Channel ch = new Channel();
        // The function byte 0x84 is 0x04 with the top bit set, which marks an exception; 0x02 is
        // its code.
        ch.reply = bytes(0x01, 0x84, 0x02, 0xC2, 0xC1);
        Modbus m = new Modbus(new Transport());

        assertFalse(read04(ch, m, Transport.Proto.MODBUS_RTU, new byte[4]));
        assertEquals(Modbus.illegal_data_address, m.mResultR.mRes);
        // The exception reply leaves mResultG at 0, whereas the bad RTU checksum above leaves 1
        // there.
        assertEquals(0, m.mResultG.mRes);
    }

    @Test
    public void archiveReadGivesItsErrorCodeAbove127() {
        Channel ch = new Channel();
        // 0x94 is function 0x14 with the top bit set. The code byte 0x84 is 132, above 127, so it
        // must be read unsigned rather than as the Java byte -124.
        ch.reply = bytes(0x01, 0x94, 0x84, 0x4E, 0xA3);
        Modbus m = new Modbus(new Transport());

        assertFalse(m.read_0x14(null, null, 1, 3, 1, 5, new byte[10], 0, ch, Transport.Proto.MODBUS_RTU, 300, 1, false));
        assertEquals(Modbus.archiv_date_not_in_range, m.mResultR.mRes);
    }
}
