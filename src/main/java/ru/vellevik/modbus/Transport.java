package ru.vellevik.modbus;

import java.io.OutputStream;
import java.util.Locale;

import ru.vellevik.communications.Comm_Basic;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.CheckSum;
import ru.vellevik.service.Result;

/**
 * Frames a Modbus message (address, function, data) for the channel and takes the reply out of
 * its frame. RTU: the message and its CRC16, low byte first. ASCII: ':', two upper-case hex
 * digits a byte, the LRC, CR LF.
 */
public class Transport {

	public enum Proto {
		MODBUS_RTU,
		MODBUS_RTU_PC,
		MODBUS_ASCII
	}

	private final int BUF_SIZE = 1024;
	// Registers asked by the last 0x48 request: its reply carries no byte count
	private int mLastReadRegs = 0;
	private String TAG;

	public Transport() {
		TAG = Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
	}

	/*
	 * Функция обрамляет сообщение и записывает его в канал связи
	 */
	public boolean write(OutputStream dataOut, OutputStream logStream, byte[] pdu, int len, Comm_Basic ch, Proto p, int timeout) {
		byte[] frame = new byte[BUF_SIZE];
		int n = 0;

		if (len > 1 && pdu[1] == Modbus.FUNCTION_48) {
			mLastReadRegs = ((pdu[4] & 0xff) << 8) | (pdu[5] & 0xff);
		}
		if (p == Proto.MODBUS_ASCII) {
			frame[n++] = ':';
			for (int i = 0; i < len; i++) {
				n = putHex(frame, n, pdu[i]);
			}
			n = putHex(frame, n, CheckSum.LRC(pdu, 0, len));
			frame[n++] = '\r';
			frame[n++] = '\n';
		} else {
			System.arraycopy(pdu, 0, frame, 0, len);
			n = len;
			int crc = CheckSum.CRC16(pdu, 0, len);
			frame[n++] = (byte) (crc & 0xff);
			frame[n++] = (byte) ((crc >> 8) & 0xff);
		}
		return ch.write(dataOut, logStream, frame, n);
	}

	/*
	 * Функция собирает ответ из канала связи, пока он не придет целиком или не истечет таймаут.
	 * В pdu остается сообщение без обрамления и контрольной суммы, в res - его длина
	 */
	public boolean read(OutputStream dataOut, OutputStream logStream, byte[] pdu, Result res, Comm_Basic ch, Proto p, int timeout) {
		Tracer tr = Tracer.get();
		byte[] acc = new byte[BUF_SIZE];
		byte[] part = new byte[BUF_SIZE];
		Result got = new Result();
		int n = 0;
		long start = System.currentTimeMillis();

		res.mRes = 0;
		do {
			if (ch.read(dataOut, logStream, part, got) && got.mRes > 0) {
				int cnt = Math.min(got.mRes, BUF_SIZE - n);
				System.arraycopy(part, 0, acc, n, cnt);
				n += cnt;

				int len = (p == Proto.MODBUS_ASCII) ? fromAscii(acc, n, pdu) : fromRtu(acc, n, pdu);
				if (len > 0) {
					res.mRes = len;
					return true;
				}
				if (len < 0) {
					tr.traceModbusFunctions(TAG, String.format(Locale.getDefault(), "read - bad checksum (%d bytes)", n));
					return false;
				}
			}
		} while (System.currentTimeMillis() - start < timeout && n < BUF_SIZE);
		tr.traceModbusFunctions(TAG, String.format(Locale.getDefault(), "read - no whole frame (%d bytes)", n));
		return false;
	}

	/*
	 * Длина сообщения RTU без контрольной суммы: 0 - пришло еще не все, -1 - неверная CRC
	 */
	private int fromRtu(byte[] acc, int n, byte[] pdu) {
		if (n < 3) return 0;
		int f = acc[1] & 0xff;
		int len;
		if (f == Modbus.FUNCTION_48) {
			len = 6 + mLastReadRegs * 2;
		} else if (f == (Modbus.FUNCTION_48 | 0x80)) {
			len = 6;
		} else if ((f & 0x80) != 0) {
			len = 3;
		} else if (f == Modbus.FUNCTION_10) {
			len = 6;
		} else {
			// 0x03, 0x04, 0x14: the third byte counts the bytes that follow it
			len = 3 + (acc[2] & 0xff);
		}
		if (n < len + 2) return 0;
		int crc = CheckSum.CRC16(acc, 0, len);
		if ((acc[len] & 0xff) != (crc & 0xff) || (acc[len + 1] & 0xff) != ((crc >> 8) & 0xff)) return -1;
		System.arraycopy(acc, 0, pdu, 0, len);
		return len;
	}

	/*
	 * Длина сообщения ASCII без LRC: 0 - пришло еще не все, -1 - неверный кадр или LRC
	 */
	private int fromAscii(byte[] acc, int n, byte[] pdu) {
		int begin = -1;
		for (int i = 0; i < n; i++) {
			if (acc[i] == ':') begin = i;
			if (begin >= 0 && acc[i] == '\n' && acc[i - 1] == '\r') {
				int digits = i - 1 - begin - 1;
				if (digits < 4 || (digits & 1) != 0) return -1;
				int len = digits / 2;
				for (int j = 0; j < len; j++) {
					int hi = Character.digit(acc[begin + 1 + j * 2], 16);
					int lo = Character.digit(acc[begin + 2 + j * 2], 16);
					if (hi < 0 || lo < 0) return -1;
					pdu[j] = (byte) ((hi << 4) | lo);
				}
				if (CheckSum.LRC(pdu, 0, len - 1) != pdu[len - 1]) return -1;
				return len - 1;
			}
		}
		return 0;
	}

	private static int putHex(byte[] frame, int n, byte b) {
		String hex = String.format(Locale.ROOT, "%02X", b & 0xff);
		frame[n++] = (byte) hex.charAt(0);
		frame[n++] = (byte) hex.charAt(1);
		return n;
	}
}
