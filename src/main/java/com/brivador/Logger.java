/*
 * Routes debug output by one static level: 0 prints nothing, 1 and 2 use standard output, and 3 or
 * more use Log.e. Level 2 and above also send each line to LogWriter. Every entry point ends in
 * logMessage, which joins its arguments with commas and prefixes a timestamp from AppUtil.
 * logHexRange builds a dump row by row and sends each row back through logBytes. setLogLevel keeps
 * logLevel and logEnabled in step; assigning the public fields directly can let them disagree.
 */
package com.brivador;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

public class Logger {

	private static final String TAG = Logger.class.getSimpleName();
	public static int logLevel = 0;// 0 无日志，1 标准输出，2 另外写入LogWriter，3 及以上改用Log.e输出
	public static boolean logEnabled = false;

	public static void logCaller() {
		try {
			Exception exc = new Exception();
			StackTraceElement[] stacktrace = exc.getStackTrace();
			// Index 1 is the method that called logCaller. The class name is cut after its last
			// dot, so a call from PayQueryTask.startQuery logs "[PayQueryTask],[startQuery]".
			StackTraceElement myInvoker = stacktrace[1];
			String methodName = myInvoker.getMethodName();
			String methodClass = myInvoker.getClassName();
			int nameStart = methodClass.lastIndexOf('.') + 1;
			methodClass = methodClass.substring(nameStart);
			logValue("[" + methodClass + "]" + ",[" + methodName + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any value below 1, including negatives, resets the level to 0 and also silences
	 * AppConfig.logDebug.
	 */
	public static void setLogLevel(int in) {
		if (in >= 1) {
			logLevel = in;
			logEnabled = true;
		}
		else {
			logLevel = 0;
			logEnabled = false;
		}
	}

	public static void logException(Exception e) {
		StringWriter buff = new StringWriter();
		PrintWriter pw = new PrintWriter(buff);
		// The trace goes into the log line. The printStackTrace after it also writes to standard
		// error even when logging is off.
		e.printStackTrace(pw);
		logMessage("error", buff.toString());
		e.printStackTrace();
	}

	public static void logValue(Object object) {
		logMessage(TAG, String.valueOf(object));
	}

	public static void logError(String label, Exception e) {
		StringWriter buff = new StringWriter();
		PrintWriter pw = new PrintWriter(buff);
		e.printStackTrace(pw);
		logMessage("error", label, buff.toString());
		e.printStackTrace();
	}

	public static void logBytes(String label, byte[] bArr, int len) {
		logBytesRange(label, bArr, 0, len);
	}

	public static void logBytesRange(String label, byte[] bArr, int offset, int len) {
		if (logLevel <= 0) {
			return;
		}
		if (null == bArr) {
			logMessage(label, "param ba is null");
			return;
		}
		try {
			// Decodes exactly len bytes starting at offset as UTF-8. offset and len must lie
			// within bArr, since only the encoding exception is caught here.
			String logLine = new String(bArr, offset, len, "utf-8");
			logMessage(label, logLine);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void logRawBytes(byte[] bArr) {
		// Dumps the whole array under the Logger tag.
		logHex(TAG, bArr, bArr.length);
	}

	public static void logMessage(String... messages) {
		if (logLevel <= 0) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		for (String word : messages) {
			sb.append(word);
			sb.append(",");
		}
		String log = sb.toString();
		if (log.endsWith(",")) {
			log = log.substring(0, log.length() - 1);
		}

		String sdf = AppUtil.getLogTime();
		String logMessage = sdf + " " + log;
		// Level 3 and above go to Log.e; levels 1 and 2 go to standard output.
		if (logLevel >= 3) {
			Log.e("GM:" + TAG, logMessage);
		}
		else {
			System.out.println(logMessage);
		}
		if (logLevel >= 2) {
			LogWriter.write("andr(int)| " + logMessage);
		}
	}

	/**
	 * 以十六进制输出byte数组，每行16个字节，格式如下：
	 * HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH ; CCCCCCCCCCCCCCCC
	 * 
	 * 分号前是每个字节的十六进制，分号后是对应的可视字符，
	 * 小于32、大于126或等于'%'的字节用点.代替
	 */
	public static void logHex(String label, byte[] bArr, int len) {
		logHexRange(label, bArr, 0, len);
	}

	public static void logHexRange(String label, byte[] sBytes, int offset, int len) {
		if (logLevel <= 0) {
			return;
		}
		try {
			String streamPat = "0123456789ABCDEF";
			byte[] hexpat = streamPat.getBytes("utf-8");
			if (len == 0) {
				return;
			}
			// Rounds up to whole 16-byte rows, so len 20 gives 2 rows and len 32 also gives 2.
			int lines = (len % 0x10) != 0 ? (len / 0x10 + 1) : (len / 0x10);
			String dataBanner = "--------------------------- Raw data ---------------------------";
			byte[] banner = dataBanner.getBytes("utf-8");
			logBytes(label, banner, dataBanner.length());
			for (int i = 0; i < lines; i++) {
				byte firstHalfOfByte;// 高四位对应的十六进制字符
				byte secondHalfOfByte;// 低四位对应的十六进制字符
				int pos;
				int j;// 小循环序列号
				// 128 bytes leave room for 48 hex columns, the "; " separator and 16 characters;
				// only the first 66 are logged.
				byte[] dataLineBuffer = new byte[128];
				// 前48个字节填写每个字节的十六进制及空格
				for (j = 0; j < 16; j++) {
					if (((i * 0x10) + j) < len) {
						pos = i * 0x10;
						// Masking with 0xFF lets negative bytes index the digit table correctly,
						// e.g. byte -1 yields 'F','F'. The non-negative branch computes the same
						// digits without the mask.
						firstHalfOfByte = hexpat[(byte) (((sBytes[(offset + pos + j)] & 0xFF) >> 4))];
						secondHalfOfByte = hexpat[(byte) ((sBytes[(offset + pos + j)] & 0xFF & 0x0F))];
						if (sBytes[(offset + pos + j)] < 0) {
							pos = j * 3;
							dataLineBuffer[pos] = firstHalfOfByte;
							dataLineBuffer[pos + 1] = secondHalfOfByte;
						}
						else {
							firstHalfOfByte = hexpat[(byte) (sBytes[(offset + pos + j)] >> 4)];
							secondHalfOfByte = hexpat[(byte) (sBytes[(offset + pos + j)] & 0x0F)];
							pos = j * 3;
							dataLineBuffer[pos] = firstHalfOfByte;
							dataLineBuffer[pos + 1] = secondHalfOfByte;
						}
						dataLineBuffer[(j * 3) + 2] = 0x20;
					}
					else {
						pos = j * 3;
						dataLineBuffer[pos] = (byte) ' ';
						dataLineBuffer[(pos + 1)] = (byte) ' ';
						dataLineBuffer[(pos + 2)] = (byte) ' ';
					}
				}
				// 第48、49个字节为分隔符"; "
				dataLineBuffer[48] = ';';
				dataLineBuffer[49] = 0x20;
				// 从第50个字节起填写可视字符，不可视部分使用.即46来填充
				for (j = 0; j < 16; j++) {
					if (((i * 0x10) + j) < len) {
						pos = i * 0x10;
						byte eachByte = sBytes[(offset + pos + j)];
						// Control bytes, bytes above '~' (including every negative byte) and '%'
						// are shown as '.'.
						if ((eachByte < 0x20) || (eachByte > 0x7E) || (eachByte == 0x25)) {
							eachByte = 0x2E;
						}
						dataLineBuffer[(j + 50)] = eachByte;
					}
					else {
						dataLineBuffer[(j + 50)] = (byte) ' ';
					}
				}
				// After the loop j is 16, so each row logs 66 bytes, with blank columns padding a
				// short last row.
				pos = 50 + j;
				// 输出一行
				logBytes(label, dataLineBuffer, pos);
			}
		} catch (Exception e) {

		}
	}

}
