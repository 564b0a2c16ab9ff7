/*
 * Appends timestamped lines to log.txt under a systemzm folder on external storage, and saves or
 * reads whole byte arrays as files. The static block decides once, when the class loads, whether
 * file logging is on, and both writeLog and logError check that flag. Past a size limit the log is
 * emptied before the next line is added. I/O errors are caught and reported to Logcat, not thrown.
 */
package com.evletix.zmebook.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileManager {
	private static final String TAG = FileManager.class.getSimpleName(); // 标签
	private static String logMarker; // 日志被篡改标识
	/**
	 * Set only in the static block: true exactly when log.txt already existed at class load, so
	 * creating the file afterwards does not switch logging on for this loaded class.
	 */
	private static boolean logEnabled; // 是否将日志记入文件

	static {
		logEnabled = true;
		logMarker = "日志已被篡改";
		// 1.从预置file文件中获取日志开关设置
		String systemlogPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/systemzm/";
		String systemlogName = systemlogPath + "log.txt";
		File logFile = new File(systemlogName);
		if (logFile.exists()) {
			logEnabled = true;
		} else {
			logEnabled = false;
		}

	}

	/**
	 * Each call also echoes the message to Logcat at error level, then writes one line of the form
	 * "yyyy-MM-dd HH:mm:ss <tag><logMarker> <msg>" ending in CRLF.
	 */
	public static void writeLog(String tag, String msg) {
		if (logEnabled) {
			Log.e(tag, msg);
			FileOutputStream fileOutput = null;
			BufferedWriter fileWriter = null;
			try {
				String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/systemzm/";
				String systemlogName = filePath + "log.txt";
				File file = new File(systemlogName);
				if (!file.exists()) {
					file.createNewFile();
				} else {

					// Above 128,000 bytes (1024 * 125) the file is reopened without append, which
					// truncates it to zero length, so the appending writer below starts over with
					// the new line.
					if (file.length() > 1024 * 125) {
						fileOutput = new FileOutputStream(systemlogName);
						fileOutput.write(new String("").getBytes());
					}
				}
				// Text is encoded with the platform default charset named by the file.encoding
				// property.
				fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), System.getProperty("file.encoding")));
				Date nowTime = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				fileWriter.write(formatter.format(nowTime) + " " + tag + logMarker + " " + msg + "\r\n");
			} catch (Exception e) {
				Log.e("FileManager", "saveErrorLog ==>" + e.getMessage());
			} finally {
				try {
					if (fileOutput != null)
						fileOutput.close();
					if (fileWriter != null)
						fileWriter.close();
				} catch (Exception e) {
					Log.e("FileManager", "saveErrorLog ==>" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Null messages are dropped, and all others go to writeLog under the tag "error".
	 */
	public static void logError(String message) {
		// 判断开关
		try {
			if (message != null) {
				if (logEnabled) {
					writeLog("error", message);
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Writes the first actLen bytes of values and replaces any existing file. The parent
	 * directories before the last '/' are created first; for example, "/sdcard/a/b.bin" creates
	 * "/sdcard/a".
	 */
	public static void saveBytesToFile(byte[] values, int actLen, String fileFullName) {
		FileOutputStream fos = null;
		try {
			// 生成保存文件名,文件生成路径
			int pos = fileFullName.lastIndexOf("/");
			if (pos > -1) {
				String pathName = fileFullName.substring(0, pos);
				File path = new File(pathName);
				if (!path.exists()) {
					// 创建
					path.mkdirs();
				}
			}

			// 写入文件
			fos = new FileOutputStream(fileFullName);
			fos.write(values, 0, actLen);

		} catch (FileNotFoundException e) {
			Log.e(TAG, "saveBytesToFile ==>" + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "saveBytesToFile ==>" + e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(TAG, "saveBytesToFile ==>" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads the whole file into memory in 1 KB chunks. It returns null when the file does not
	 * exist or reading fails, and an empty array for an empty file.
	 */
	public static byte[] readFileBytes(String fileName) {
		byte[] bytes = null;
		ByteArrayOutputStream baos = null;
		FileInputStream fis = null;
		try {
			File file = new File(fileName);
			if (file.exists()) {
				fis = new FileInputStream(file);
				baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = fis.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				bytes = baos.toByteArray();
			}
		} catch (Exception e) {
			Log.e("getBytesByName", "getBytesByName ==>" + e.getMessage());
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					Log.e("getBytesByName", "getBytesByName ==>" + e.getMessage());
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Log.e(TAG, "getImageLogo ==>" + e.getMessage());
				}
			}
		}

		return bytes;
	}
}
