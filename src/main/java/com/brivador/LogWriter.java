/*
 * Appends each line plus a newline to log.txt in the files directory; it is synchronized so
 * concurrent writers do not interleave, and failures are only printed.
 */
package com.brivador;

import java.io.FileWriter;

/**
 * 日志写入 files 目录下的 log.txt
 * */
public class LogWriter {

	public static synchronized void write(String line) {
		try {
			FileWriter writer = new FileWriter(AppConfig.getFilesDirPath() + "log.txt", true);
			writer.write(line + "\n");
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
