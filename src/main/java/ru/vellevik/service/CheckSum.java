package ru.vellevik.service;

/**
 * Checksums of the Modbus frames and of the archive records.
 */
public class CheckSum {

    /**
     * CRC16 of Modbus RTU: polynomial 0xA001 (reflected), initial value 0xFFFF.
     * It goes on the wire low byte first.
     */
    public static int CRC16(byte[] buf, int offset, int len) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + len; i++) {
            crc ^= buf[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc;
    }

    /**
     * LRC of Modbus ASCII: two's complement of the byte sum.
     */
    public static byte LRC(byte[] buf, int offset, int len) {
        int sum = 0;
        for (int i = offset; i < offset + len; i++) {
            sum += buf[i] & 0xff;
        }
        return (byte) (-sum);
    }

    /**
     * Checks an archive record of len bytes whose last 4 bytes hold the CRC-32 (reflected
     * 0xEDB88320, initial and final xor 0xFFFFFFFF) of the bytes before them, low byte first.
     * Returns 1 when the record is good, 0 otherwise.
     */
    public static int CRC32(byte[] buf, int offset, int len) {
        int crc = 0xFFFFFFFF;
        for (int i = offset; i < offset + len - 4; i++) {
            crc ^= buf[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xEDB88320;
                } else {
                    crc >>>= 1;
                }
            }
        }
        crc = ~crc;
        return (crc == Service.byteArrayToInt(buf, offset + len - 4, 4)) ? 1 : 0;
    }
}
