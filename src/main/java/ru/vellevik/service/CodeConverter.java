package ru.vellevik.service;

public class CodeConverter
{
    /**
     * Two BCD digits to their value: 0x59 gives 59.
     */
    public static int bcdByteToBinByte(byte b)
    {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }
}
