package ru.vellevik.modbus;

import java.io.OutputStream;
import java.util.Locale;

import ru.vellevik.communications.Comm_Basic;
import ru.vellevik.mobile.ttm.gloabals.Tracer;
import ru.vellevik.service.Result;
import ru.vellevik.service.Service;

/**
 * Requests are built in the shared mOutBuffer and replies land in the shared mInnBuffer, and
 * mQueryNo is shared too, so calls on one instance must not overlap.
 */
public class Modbus {
	
	/**
	 * At 125 registers a 0x03/0x04 reply is 125*2+3 = 253 bytes.
	 */
	public  static final int MAX_ENABLE_READ_0X03_REGISTERS = 125;
	/**
	 * At 124 registers a 0x14 reply is 124*2+5 = 253 bytes.
	 */
	public  static final int MAX_ENABLE_READ_0X14_REGISTERS = 124;
	public  static final int MAX_ENABLE_WRITE_0X10_REGISTERS = 123;
	public  static final int EXTRA_READ_0X48_REGISTERS = 8;//служебные байты пакета при чтении по 0x48
	public  static final int EXTRA_WRITE_0X48_REGISTERS = 16;//служебные байты пакета при записи по 0x48
	public  static final int DEFAULT_MODBUS_SIZE = 256;//размер буфера modbus по-умолчанию
	
	public  static final byte FUNCTION_03 = 3;
	public  static final byte FUNCTION_04 = 4;
	public  static final byte FUNCTION_10 = 16;
	public  static final byte FUNCTION_14 = 20;
	public  static final byte FUNCTION_48 = 72; 
	
	
	public static final int no_error = 0;
	public static final int illegal_function = 1;
	public static final int illegal_data_address = 2;
	public static final int illegal_data_value = 3;
	public static final int slave_device_failure = 4;
	public static final int acknowledge = 5;
	public static final int slave_device_busy = 6;
	public static final int negative_acknowledge = 7;
	public static final int memory_parity_error = 8;
	public static final int no_archiv_date = 133;
	public static final int archiv_date_not_in_range = 132;
	
	// результат очистки приемного буфера канала
	private Result mResult;
	//результат чтения
	public Result mResultR;
	//результат записи
	public Result mResultW;
	//результат общении с каналом связи
	public Result mResultG;
	
	private final int BUF_SIZE = 1024;
    //буфер на прием
	private byte[] mInnBuffer = new byte[BUF_SIZE];
	//буфер на передачу
	private byte[] mOutBuffer = new byte[BUF_SIZE];
	//длина сообщения, принятого из канала связи
	private int mInnLength = 0;
	//длина сообщения, которое будет отправлено в канал связи
	private int mOutLength = 0;
	//номер запроса. используется только для 0х48
	private int mQueryNo = 0;
	//транспорт, по которому передаются данные
	private Transport mTransport;
	// строка для вывода отладочной информации
	private String TAG;	
	
	/*
	 * Коструктор класса
	 */
	public Modbus(Transport transport) {
		super();
		mResult = new Result();
		mResultR = new Result();
		mResultW = new Result();
		mResultG = new Result();
		TAG =  Tracer.get().getAppName() + "/" + this.getClass().getSimpleName();
		
		this.mTransport = transport;
	}

	/*
	 * Функция читает данные из канала до истечения таймаута
	 */
	public boolean clearRxBuf(OutputStream log, Comm_Basic chanel) {
		// Reads whatever is still arriving until the timeout into mInnBuffer, overwriting the last
		// reply. It returns false only if the channel read itself fails.
		if(!chanel.read(log, null, mInnBuffer, mResult)) {
			return false;
		}
		return true;
	}
	
	/*
	 * Функция записывает данные, периодически читает данные из канала.
	 * Возвращает через флаги записи, чтения и в итоге общий результат общении с каналом связи
	 */
	public boolean execute_Common(Comm_Basic chanel, Transport.Proto proto, int timeout, OutputStream dataOut, OutputStream logStream) {
		// запишем байты в канал связи. Для этого используем transport
		Result res = new Result();
		Tracer tr = Tracer.get();
		
		// Flags are reset so they reflect only this exchange. mResultG becomes 1 when the write or
		// the read fails.
		mResultR.mRes = 0;
		mResultW.mRes = 0;
		mResultG.mRes = 0;
		
		if(!mTransport.write(dataOut, logStream, mOutBuffer, mOutLength, chanel, proto, timeout)) {
			tr.traceModbusFunctions(TAG, "execute_Common - Fail to write data");
			if (logStream != null) {
				try {
					logStream.write((Tracer.formatCurrentDate() + " execute_Common - Fail to write data\r\n").getBytes());
				} catch (Exception e) {
					tr.traceException(TAG, "execute_Common", e);
				}
			}
			mResultG.mRes = 1;
			return false;
		}
		//прочитали байты
		if (!mTransport.read(dataOut, logStream, mInnBuffer, res, chanel, proto, timeout)) {
			tr.traceModbusFunctions(TAG, "execute_Common - Fail to read data");
			if (logStream != null) {
				try {
					logStream.write((Tracer.formatCurrentDate() + " execute_Common - Fail to read data\r\n").getBytes());
				} catch (Exception e) {
					tr.traceException(TAG, "execute_Common", e);
				}
			}
			mResultG.mRes = 1;
			return false;
		}
		// посмотрели, сколько прочитали
		mInnLength = res.mRes;
		
		// mInnLength now holds the byte count reported by the transport, and the parsers check it
		// before reading mInnBuffer.
		return true;
	}
	
	/*
	 * Функция читает из устройства заданное количество регистров.
	 * Возвращает через флаги записи, чтения и в итоге общий результат общении с каналом связи
	 */
	public boolean read_0x03_0x04(OutputStream chanOut, OutputStream logStream, int address, int start, int len, byte[] data, byte funcCode, Comm_Basic chanel, Transport.Proto proto, int timeout, int count) {
		boolean globalSuccess = false;
		Tracer tr = Tracer.get();
		int plenty = 0;
		int rdReg = 0;
		int ofs = 0;
		
  		// Large reads are split into requests of at most 125 registers. For len 300 the chunks are
  		// 125, 125 and 50. start advances by registers and ofs by bytes, 2 per register. A len of
  		// 0 still sends one request for 0 registers, because the body runs before the test.
  		do {//читаем порциями, пока не прочитаем все регистры
  			
        	// Здесь определяем количество регистров, которое будем читать. Но ни в коем случае не больше возможного
        	if (len - rdReg > MAX_ENABLE_READ_0X03_REGISTERS) {
        		plenty = MAX_ENABLE_READ_0X03_REGISTERS;
        	} else {
        		plenty = len - rdReg;
        	}           	
        	
        	//попытки сколько-то раз прочитать блок регистров
        	boolean subSuccess = false;
        	// A count of 0 or less makes no attempt and the whole read fails.
        	for (int i = 0; i < count; i++) {
        		if (i > 0) tr.traceCommunicationChanelFunctions(TAG, String.format(Locale.getDefault(), "repeat №%d", i));
        		//читаем порцией. Для этого формируем порцию
        		subSuccess = read_0x03_0x04Int(chanOut, logStream,
						address,
						start + rdReg,
						plenty,
						data, ofs, 
						funcCode,
						chanel,
						proto,
						timeout);
        		//если удачно, то прекращаем попытки
				if (subSuccess) break;
        	}
        	// One chunk failing after all attempts aborts the read, but data already holds the
        	// chunks copied before it.
        	if (!subSuccess) return false;
        	
        	rdReg += plenty;
			ofs += (plenty * 2);
        	
        	//сколько осталось прочитать
		} while(rdReg < len);
		
		// This is always true when reached, because the loop exits only once rdReg reaches len.
		if (rdReg >= len) {//если все прочитали, без ошибок
			globalSuccess = true;
		}
		
		return globalSuccess;
	}


	/*
	 * Функция читает из устройства заданное количество регистров.
	 * Возвращает через флаги записи, чтения и в итоге общий результат общении с канакалом связи
	 */
	private boolean read_0x03_0x04Int(OutputStream chanOut, OutputStream logStream, int address, int start, int len, byte[] data, int ofs, byte funcCode, Comm_Basic chanel, Transport.Proto proto, int timeout) {
		Tracer tr = Tracer.get();

		// сбросили результат выполнения
		mResultR.mRes = 0;
		mResultW.mRes = 0;
		mResultG.mRes = 0;
		// проверили входные данные
		if (len > MAX_ENABLE_READ_0X03_REGISTERS) {
			if (logStream != null) {
				try {
					logStream.write((Tracer.formatCurrentDate() + " regR > MAX_ENABLE_READ_0X03_REGISTERS\r\n").getBytes());
				} catch (Exception e) {
					tr.traceException(TAG, "execute_Common", e);
				}
			}
			// mResultG is set to 1 when the request is rejected before any exchange, the same flag
			// as a channel failure.
			mResultG.mRes = 1;
			return false;
		}
				
		// заполнили буфер запроса и зарядили длину		
		mOutBuffer[0] = (byte) address;//адрес контроллера
		// start and len go out high byte first, and only their low 16 bits are sent.
		mOutBuffer[1] = funcCode;//код функции
		mOutBuffer[2] = (byte) (start >> 8 & 0xff);//адрес начального регистра, старшие 8 бит
		mOutBuffer[3] = (byte) (start >> 0 & 0xff);//адрес начального регистра, младшие 8 бит
		mOutBuffer[4] = (byte) (len >> 8 & 0xff);//количество регистров, старшие 8 бит
		mOutBuffer[5] = (byte) (len >> 0 & 0xff);//количество регистров, младшие 8 бит
		mOutLength = 6;
		
		// всего нужно получить modbus пакет длиной 
		int wantRead = len * 2 + 3;//данные регистров и 3 служебных байта
		//вызываем функцию для всех запросов
		if (execute_Common(chanel, proto, timeout, chanOut, logStream)) {
			// Данные получены
			if (mInnLength < 3) {//кртое сообщение с указанием ошибки
				// Fewer than 3 bytes cannot hold address, function and byte count or error code.
				tr.traceModbusFunctions(TAG, "Received less than 3 bytes");
				return false;
			}
			
			// Bit 0x80 of the function byte marks an error reply. A normal reply must be exactly
			// len*2+3 bytes (23 for len 10), and an error reply exactly 3. On any other length the
			// channel is drained so leftover bytes are not taken as the next reply.
			if ((mInnBuffer[1] & 0x80) == 0) {//стандартный ответ
				if (mInnLength != wantRead) {//бфли ошибки в чтении
					tr.traceModbusFunctions(TAG, "Unexpected quantity of data");
					clearRxBuf(chanOut, chanel);
					return false;
				}				
			} else {//здесь короткий ответ
				if (mInnLength != 3) {
					clearRxBuf(chanOut, chanel);
					return false;
				}
			}
			
			if ((mInnBuffer[1] & 0x80) != 0) {
				//здесь прочитали ошибку
				mResultR.mRes = mInnBuffer[2] & 0xff;
				tr.traceModbusFunctions(TAG, "read_0x03_0x04 " + String.format(Locale.getDefault(), "protocol errors recognized (readerror 0x%02x)", mResultR.mRes));
				return false;
			}
			int idx;
			// все считали, переложили в буфер данных
			for (int i =0; i < len; i++) {
				idx = i * 2;
				// Registers arrive high byte first from byte 3 and are stored low byte first, so
				// 0x12 0x34 becomes 0x34 0x12. data must hold ofs + len*2 bytes.
				data[ofs + idx + 0] = mInnBuffer[idx +  3 + 1];//данные там начиная с третьего байта двухбайтные
				data[ofs + idx + 1] = mInnBuffer[idx + 3 + 0];
			}
			return true;
		} else {
			//ошибка обмена.
			return false;
		}
	}

	/*
	 * Функция читает по 0x48 протоколу из устройства заданное количество регистров
	 * и пишет, начиная с заданной позиции, данное количество регистров
	 * Возвращает через флаг чтения общий результат общении с каналом связи
	 */
	public boolean readWrite_0x48(OutputStream chanOut, OutputStream logStream, int address,
			int startR, int lenR, byte[] dataR, 
			int startW, int lenW, byte[] dataW,
			Comm_Basic in, Transport.Proto proto, int timeout, int count, int maxPckLen) {
		boolean globalSuccess = false;
		Tracer tr = Tracer.get();
		
		int plentyR = 0;
		int plentyW = 0;
		int rdReg = 0;
		int wrReg = 0;
		
		// Per-packet register limits come from maxPckLen. For maxPckLen 256, (256-8)/2 = 124
		// registers are read and (256-16)/2 = 120 are written per packet.
		int maxCountR = (maxPckLen - EXTRA_READ_0X48_REGISTERS) / 2;
					// сколько регистров можем принять в одном пакете
		int maxCountW = (maxPckLen - EXTRA_WRITE_0X48_REGISTERS) / 2;
					// сколько регистров можем передать в одном пакете

		int restR = 0;
		int restW = 0;
		
		// Reading and writing share one loop that ends only when both are done. Once one side is
		// finished its count is 0, so later packets carry only the other side. For lenR 300, lenW
		// 10 and maxPckLen 256, the packets read 124, 124 and 52 registers and write 10, 0 and 0.
		do {// читаем и пишем порциями, пока не обработаем все регистры

			// здесь определяем количество регистров, которое будем читать. Но нипочем не больше возможного
        	restR = lenR-rdReg;

        	if (restR > maxCountR) plentyR = maxCountR; else plentyR = restR;           	
        	// определяем количество регистров на запись
			restW = lenW - wrReg;
			
			if (restW > maxCountW) plentyW = maxCountW; else plentyW = restW;           	
        	//читаем порцией. Для этого формируем порцию
        	boolean minSucc = false;
        	//сколько-то попыток прочитать
        	for (int i = 0; i < count; i++) {
        		if (i > 0) tr.traceCommunicationChanelFunctions(TAG, String.format(Locale.getDefault(), "repeat №%d", i));
        		minSucc = readWrite_0x48Int(chanOut, logStream, address, startR + rdReg, plentyR, dataR, rdReg * 2, 
        				startW + wrReg, plentyW, dataW, wrReg * 2,
	    				in, proto, timeout, maxCountR, maxCountW);
        		//если удачно, то прекращаем попытки
				if (minSucc) break;
        	}
        	if (!minSucc) return false;
        	
        	rdReg += plentyR;
        	wrReg += plentyW;
        	
        	// Если все прочитали и записали, то заканчиваем цикл
		} while ( rdReg < lenR || wrReg < lenW);
		
		if (rdReg >= lenR && wrReg >= lenW) {//если все прочитали, без ошибок
			globalSuccess = true;
		}
		return globalSuccess;
	}
	
	/*
	 * Функция читает по 0x48 протоколу из устройства заданное количество регистров
	 * и пишет, начиная с заданной позиции, данное количество регистров
	 * Возвращает через флаг чтения общий результат общении с каналом связи
	 */
	private boolean readWrite_0x48Int(OutputStream chanOut, OutputStream logStream, int address,
			int startR, int lenR, byte[] dataR, int ofsR,
			int startW, int lenW, byte[] dataW, int ofsW,
			Comm_Basic chanel, Transport.Proto proto, int timeout, int countR, int countW) {
		
		//номер запроса, отправляемый в этом пакете
		int nQuery = mQueryNo;
		Tracer tr = Tracer.get();
		// сбросили результат выполнения
		mResultR.mRes = 0;
		mResultW.mRes = 0;
		mResultG.mRes = 0;
		//проверили входные данные
		if (lenR > countR) {// длина чтенного не должна быть больше величайшего применимого
			if (logStream != null) {
				try {
					logStream.write((Tracer.formatCurrentDate() + " regR > MAX_ENABLE_READ_0X48_REGISTERS\r\n").getBytes());
				} catch (Exception e) {
					tr.traceException(TAG, "execute_Common", e);
				}
			}
			mResultG.mRes = 1;
			return false;
		}
		if (lenW > countW) {// те же условия для записывемого
			if (logStream != null) {
				try {
					logStream.write((Tracer.formatCurrentDate() + " regW > MAX_ENABLE_WRITE_0X48_REGISTERS\r\n").getBytes());
				} catch (Exception e) {
					tr.traceException(TAG, "execute_Common", e);
				}
			}
			mResultG.mRes = 1;
			return false;
		}
				
		// заполнили буфер на передачу
		mOutBuffer[0] = (byte) address;
		mOutBuffer[1] = FUNCTION_48;
		mOutBuffer[2] = (byte) (startR >> 8 & 0xff);
		mOutBuffer[3] = (byte) (startR >> 0 & 0xff);
		mOutBuffer[4] = (byte) (lenR>> 8 & 0xff);
		mOutBuffer[5] = (byte) (lenR>> 0 & 0xff);
		mOutBuffer[6] = (byte) (startW >> 8 & 0xff);
		mOutBuffer[7] = (byte) (startW >> 0 & 0xff);
		mOutBuffer[8] = (byte) (lenW >> 8 & 0xff);
		mOutBuffer[9] = (byte) (lenW >> 0 & 0xff);
		mOutBuffer[10] = (byte) ((lenW*2) >> 8 & 0xff);
		mOutBuffer[11] = (byte) ((lenW*2) >> 0 & 0xff);
		
		//номер запроса
		mOutBuffer[12] = (byte) ((mQueryNo) >> 8 & 0xff);
		mOutBuffer[13] = (byte) ((mQueryNo) >> 0 & 0xff);
		
		//увеличили номер запроса
		mQueryNo++;
		// Wraps at 16 bits to fit bytes 12-13, so 65535 is followed by 0.
		if (mQueryNo > 65535) mQueryNo = 0;
		
		mOutLength = 14;//длина заголовка, данные на запись идут следом

		//перекладываем данные в буфер на отправку
		for (int i = 0; i < lenW * 2; i++) {
			// Write data is copied as-is, then each word is swapped inside mOutBuffer, so dataW
			// itself stays unchanged and is expected low byte first.
			mOutBuffer[mOutLength++] = dataW[ofsW + i];				
		}
		//переворачиваем слова в буфер на отправку
		for (int i = 0; i < lenW; i++) {
			Service.reverseBytes(mOutBuffer, 14 + i * 2, 2);				
		}
		//вызываем функцию для всех запросов
		if (execute_Common(chanel, proto, timeout, chanOut, logStream)) {
			// OK do nothing
		} else {
			// ошибка обмена
			return false;
		}
		// разбираем ответ в буфере на входе

		int answerHeaderLen = 6;
		// The reply header is 6 bytes: address, function, read error, write error and the query
		// number. A normal reply is 6 + lenR*2 bytes, for example 254 for lenR 124. An error reply
		// is exactly 6 bytes.
		byte[] innBuffer;
		innBuffer = mInnBuffer;//получаем более короткий адрес на буфер
		// проверяем длину ответа - она может не совпасть с байтами data
		if (mInnLength < answerHeaderLen) {//короткий ответ - явная ошибка, заголовок не помещается
			//поллучено что-то, но явно не modbus. Прочищаем порт
			tr.traceModbusFunctions(TAG, "readWrite_0x48Int " + String.format(Locale.getDefault(), "too less bytes read (read %d, expected %d, answer with error)", 
					mInnLength, answerHeaderLen));
			clearRxBuf(chanOut, chanel);
			return false;
		}
		
		if ((innBuffer[1] & 0x80) == 0) {//стандартный ответ
			if (mInnLength - answerHeaderLen != lenR * 2) {//ошибка в данных, не совпадает размер
				tr.traceModbusFunctions(TAG, "readWrite_0x48Int " + String.format(Locale.getDefault(), "unexpected length (read %d, expected %d)", 
						mInnLength - answerHeaderLen, lenR * 2));
				clearRxBuf(chanOut, chanel);
				return false;
			}				
		} else {//здесь короткий ответ
			if (mInnLength != answerHeaderLen) {//ошибки в размере не может быть
				tr.traceModbusFunctions(TAG, "readWrite_0x48Int " + String.format(Locale.getDefault(), "unexpected length (read %d, expected %d, answer with error)", 
						mInnLength, answerHeaderLen));
				clearRxBuf(chanOut, chanel);
				return false;
			}
		}
		//проверили номер запроса в принятом
		int numberInn = (innBuffer[5] & 0xff) | ((innBuffer[4] << 8) & 0xff00);
		//если он не тот, что был
		if (numberInn != nQuery) {
			tr.traceModbusFunctions(TAG, "readWrite_0x48Int " + String.format(Locale.getDefault(), "bad query number (send 0x%04x, recieved 0x%04x)", nQuery, numberInn));
			clearRxBuf(chanOut, chanel);
			return false;
		}
		if ((innBuffer[1] & 0x80) != 0) {
			// Read and write error codes are reported separately.
			mResultR.mRes = innBuffer[2] & 0xff;
			mResultW.mRes = innBuffer[3] & 0xff;
			tr.traceModbusFunctions(TAG, "readWrite_0x48Int " + String.format(Locale.getDefault(), "protocol errors (readerror 0x%02x, writerror 0x%02x)", mResultR.mRes, mResultW.mRes));
			return false;
		}		
		int idx;
		// все считали, переложили в буфер данных
		for (int i =0; i < lenR; i++) {
			idx = i * 2;// двухбайтные данные
			// The word is swapped in place in the receive buffer and then copied, so dataR ends up
			// low byte first, as in the 0x03/0x04 path.
			Service.reverseBytes(innBuffer, answerHeaderLen + idx, 2);
			dataR[ofsR +  idx + 0] = innBuffer[answerHeaderLen + idx + 0];
			dataR[ofsR +  idx + 1] = innBuffer[answerHeaderLen + idx + 1];//данные там начиная с шестого байта двухбайтные
		}
		return true;
	}	

	
	/**
	 * чтение записи из архива по протоколу 0x14
	 * @param len - в регистрах
	 */
	public boolean read_0x14(OutputStream chanOut, OutputStream logStream, int address, int fileNum, int recNum, int len, byte[] data, int ofs, Comm_Basic chanel, Transport.Proto proto, int timeout, int count, boolean clearBuf) {
		boolean success = false;
		Tracer tr = Tracer.get();
		//номер попытки
		int attempt = 0;
		while (!success && attempt < count) {//несколько попыток прочитать запись
			if (attempt > 0) tr.traceCommunicationChanelFunctions(TAG, String.format(Locale.getDefault(), "repeat №%d", attempt));
			success = read_0x14Int(chanOut, logStream, address, fileNum, recNum, len, data, ofs,
					chanel, proto, timeout, count, clearBuf);
			
			attempt++;
		}
		return success;
	}

	/*
	 * Функция читает из устройства заданное количество регистров.
	 * Возвращает через флаги записи, чтения и в итоге общий результат общении с канакалом связи
	 */
	public boolean read_0x14Int(OutputStream chanOut, OutputStream logStream, int address, int fileNum, int recNum, int len, byte[] data, int ofs, Comm_Basic chanel, Transport.Proto proto, int timeout, int count, boolean clearBuf) {
		Tracer tr = Tracer.get();
		
		int wantRead;
		
		// сбросили результат выполнения
		mResultR.mRes = 0;
		mResultW.mRes = 0;
		mResultG.mRes = 0;
		// проверили входные данные
		if (len > MAX_ENABLE_READ_0X14_REGISTERS) {
			if (logStream != null) {
				try {
					logStream.write((Tracer.formatCurrentDate() + " recLen > MAX_ENABLE_READ_0X14_REGISTERS\r\n").getBytes());
 				} catch (Exception e) {
 					tr.traceException(TAG, "execute_Common", e);
 				}
 			}
 			mResultG.mRes = 1;
			return false;
		}
		// заполнили буфер запроса и зарядили длину
		mOutBuffer[0] = (byte) address;//адрес контроллера
		
		mOutBuffer[1] = FUNCTION_14;//код функции
		// 7 request bytes follow: reference type, file number, record number and record length,
		// two bytes each after the type. 6 is the reference type the Modbus file-record functions
		// use.
		mOutBuffer[2] = 7;//количество байт в модбасе
		mOutBuffer[3] = 6;//тип файла
		Service.wordToByteArray(mOutBuffer, 4, fileNum);//номер файла 2 байта
		Service.wordToByteArray(mOutBuffer, 6, recNum);//номер записи 2 байта
		Service.wordToByteArray(mOutBuffer, 8, len);//длина записи в регистрах 2 байта
		
		// The reply is address, function, response length, file response length and reference
		// type, then the data. That gives len*2+5 bytes.
		mOutLength = 10;
		
		// всего в ответе мы получили modbus пакет длиной
		wantRead = len * 2 + 5;
		// см. что принято
		if (execute_Common(chanel, proto, timeout, chanOut, logStream)) {
			// Только что прочитали данные в буфер.
			if (mInnLength < 3) 
			{
				tr.traceModbusFunctions(TAG, "Received less than 3 bytes");
				return false;
			}
			
			if ((mInnBuffer[1] & 0x80) == 0) {//стандартный ответ
				if (mInnLength != wantRead) {//бфли ошибки в чтении
					tr.traceModbusFunctions(TAG, "Unexpected quantity of data");
					// With clearBuf false a length mismatch is only traced, and parsing goes on to
					// copy len words anyway.
					if (clearBuf) {
						clearRxBuf(chanOut, chanel);
						return false;
					}
				}				
			} else {//здесь короткий ответ
				if (mInnLength != 3) {
					clearRxBuf(chanOut, chanel);
					return false;
				}
			}
			
			if ((mInnBuffer[1] & 0x80) != 0) {
				//здесь прочитали ошибку
				mResultR.mRes = mInnBuffer[2] & 0xff;
				tr.traceModbusFunctions(TAG, "read_0x14 "+ String.format(Locale.getDefault(), "protocol errors recognized (readerror 0x%02x)", mResultR.mRes));
				return false;
			}
			int idx;
			// все считали, переложили в буфер данных
			for (int i =0; i < len; i++) {
				//переложили в буфер данных
				idx = i * 2;// двухбайтные данные, начиная с пятого байта
				// Words from byte 5 are swapped to low byte first, as in the 0x03/0x04 path.
				data[ofs + idx + 0] = mInnBuffer[idx + 5 + 1];// старшие-младшие
				data[ofs + idx + 1] = mInnBuffer[idx + 5 + 0];
			}
			return true;
		} else {
			//ошибка обмена.
			return false;
		}
	}
	
}
