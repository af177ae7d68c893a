package com.valrenix.droid.hybrid;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Data log: one CSV line per fuel economy reading, appended to DataLog.csv in the Tachyon folder
 * on external storage.
 */
public class LogData {
	File logFile;

	public LogData() {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tachyon");
		dir.mkdirs();
		logFile = new File(dir, "DataLog.csv");
	}

	public void LogWrite(String line) {
		try {
			FileOutputStream fos = new FileOutputStream(logFile, true);
			fos.write((line + "\r\n").getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
