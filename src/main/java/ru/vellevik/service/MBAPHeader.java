/*
 * Holds three 16-bit header fields and copies them to and from six consecutive bytes of a buffer,
 * high byte first.
 */
package ru.vellevik.service;

public class MBAPHeader {

    public int mTransactionId;
    public int mProtocolId;
    public int mLength;

    public static final int Size = (2 + 2 + 2);

    /**
     * Only the low 16 bits of each field are written; higher bits are dropped.
     */
    public void toBuffer(byte[] buffer, int offset) {
        buffer[offset + 0] = (byte )((mTransactionId >> 8) & 0xff); //1
        buffer[offset + 1] = (byte )((mTransactionId >> 0) & 0xff); //2
        buffer[offset + 2] = (byte )((mProtocolId >> 8) & 0xff); //3
        buffer[offset + 3] = (byte )((mProtocolId >> 0) & 0xff); //4
        buffer[offset + 4] = (byte )((mLength >> 8) & 0xff); //5
        buffer[offset + 5] = (byte )((mLength >> 0) & 0xff); //6
    }

    public void fromBuffer(byte[] buffer, int offset) {
        // Masking with 0xff00 removes the sign bits that widening a negative byte spreads upward,
        // so bytes 0xFF,0x01 give 0xFF01 (65281) and every field lands in 0..65535.
        int hi = buffer[offset + 0] << 8 & 0xff00;
        mTransactionId = hi | (buffer[offset + 1] & 0xff);
        hi = buffer[offset + 2] << 8 & 0xff00;
        mProtocolId = hi | (buffer[offset + 3] & 0xff);
        hi = buffer[offset + 4] << 8 & 0xff00;
        mLength = hi | (buffer[offset + 5] & 0xff);
    }
}
