package com.valrenix.droid.hybrid;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Debug log of the adapter traffic: each read and write goes on a line of its own, as hex bytes,
 * in the Tachyon folder on external storage. A new file replaces the old one when asked for;
 * otherwise the lines are appended to it.
 */
public class DebugLogData {
	File logFile;

	public DebugLogData(boolean newFile) {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tachyon");
		dir.mkdirs();
		logFile = new File(dir, "DebugLog.txt");
		try {
			new FileOutputStream(logFile, !newFile).close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void LogWrite(byte[] bytes) {
		StringBuilder line = new StringBuilder();
		for (byte b : bytes)
			line.append(String.format("%02X ", b));
		try {
			FileOutputStream fos = new FileOutputStream(logFile, true);
			fos.write((line.toString().trim() + "\r\n").getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
