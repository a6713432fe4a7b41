// Stands in for a TV7 heat meter: the Meter with the TV7's archive exchange over 0x48 (see below).
package ru.vellevik.stubs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a TV7 heat meter (05.00 family) on Modbus function 0x48: the read part of a request
 * returns the meter's input registers, unless the same request writes the 12-byte archive selector
 * at register 99 (TV7Device.readValuesArchiveInt, readAsyncArchiveInt). The read part then returns
 * archive records instead, at the archive's own register: one record of the hour, daily or month
 * archive (7048) or of the totals (7304) chosen by the selector's date (bytes 0-3: day, month, year,
 * hour) and type (byte 6); or records of an asynchronous archive (8236, 8396, 8556 by type) from the
 * selector's index (bytes 8-9, low byte first) on. A selector naming no record held gives read
 * error 133 (no_archiv_date). Records come from the data file:
 *   arch <hour|daily|month|itog> <dd.mm.yy> <hh> <values...>   the record is its date and the values
 *   async <changebd|admin|stat> <index> <values...>
 */
public class Tv7Meter extends Meter {
    private static final int SELECTOR_REG = 99;
    private static final int VALUES_REG = 7048;
    private static final int ITOG_REG = 7304;
    private static final int[] ASYNC_REG = {8236, 8396, 8556};
    private static final List<String> ARCH = Arrays.asList("hour", "daily", "month", "itog");
    private static final List<String> ASYNC = Arrays.asList("changebd", "admin", "stat");

    private final Map<String, byte[]> mRecords = new HashMap<>();

    public Tv7Meter(int address) {
        super(address);
    }

    @Override
    protected boolean directive(String word, String[] tokens) {
        if (word.equals("arch")) {
            String[] d = (tokens[2] + "." + tokens[3]).split("\\.");
            byte[] date = new byte[4];
            for (int i = 0; i < 4; i++) {
                date[i] = (byte) Integer.parseInt(d[i]);
            }
            byte[] values = values(tokens, 4);
            byte[] record = Arrays.copyOf(date, 4 + values.length);
            System.arraycopy(values, 0, record, 4, values.length);
            mRecords.put(key(ARCH.indexOf(tokens[1]), date), record);
            return true;
        }
        if (word.equals("async")) {
            mRecords.put("async " + ASYNC.indexOf(tokens[1]) + " " + Integer.parseInt(tokens[2]), values(tokens, 3));
            return true;
        }
        return false;
    }

    @Override
    protected byte[] readWrite48(int startR, int lenR, int startW, byte[] dataW) {
        if (dataW == null || dataW.length == 0) {
            return input(startR, lenR);
        }
        if (startW != SELECTOR_REG || dataW.length != 12) {
            throw new ModbusException(2);
        }
        int type = dataW[6];
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        if (startR == VALUES_REG || startR == ITOG_REG) {
            if ((type == ARCH.indexOf("itog")) != (startR == ITOG_REG)) {
                throw new ModbusException(2);
            }
            byte[] record = mRecords.get(key(type, dataW));
            if (record == null) {
                throw new ModbusException(133);
            }
            records.write(record, 0, record.length);
        } else {
            if (type < 0 || type >= ASYNC_REG.length || startR != ASYNC_REG[type]) {
                throw new ModbusException(2);
            }
            int index = (dataW[8] & 0xFF) | (dataW[9] & 0xFF) << 8;
            while (records.size() < lenR * 2) {
                byte[] record = mRecords.get("async " + type + " " + index++);
                if (record == null) {
                    throw new ModbusException(133);
                }
                records.write(record, 0, record.length);
            }
        }
        return Arrays.copyOf(records.toByteArray(), lenR * 2);
    }

    private static String key(int type, byte[] date) {
        return "arch " + type + " " + date[0] + "." + date[1] + "." + date[2] + " " + date[3];
    }
}
