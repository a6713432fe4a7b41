/*
 * Builds a 24-byte record carrying the CRC-32 of its first 20 bytes and expects CheckSum.CRC32 to
 * return 1 for it, then 0 after one bit flips and 0 for all-0xFF or all-zero records.
 */
package ru.vellevik.service;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;

/** The verdict on an archive record: its last 4 bytes hold the CRC-32 of the rest, low byte first. */
public class CheckSumTest
{
    @Test
    public void crc32PassesAGoodRecordOnly()
    {
        byte[] rec = new byte[24];
        for (int i = 0; i < 20; i++)
        {
            rec[i] = (byte) (i * 7 + 3);
        }
        CRC32 crc = new CRC32();
        crc.update(rec, 0, 20);
        long v = crc.getValue();
        for (int i = 0; i < 4; i++)
        {
            // Byte i of the CRC goes to offset 20+i, lowest byte first.
            rec[20 + i] = (byte) (v >> (8 * i));
        }
        assertEquals(1, CheckSum.CRC32(rec, 0, rec.length));

        rec[5] ^= 0x10;
        assertEquals(0, CheckSum.CRC32(rec, 0, rec.length));

        Arrays.fill(rec, (byte) 0xFF);
        assertEquals(0, CheckSum.CRC32(rec, 0, rec.length));
        Arrays.fill(rec, (byte) 0x00);
        assertEquals(0, CheckSum.CRC32(rec, 0, rec.length));
    }
}
