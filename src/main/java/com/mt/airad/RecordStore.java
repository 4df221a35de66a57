/*
 * Keeps text records in numbered files under a hidden cache folder on external storage. saveRecord
 * appends each record, prefixed by a space, to the last valid file in the directory listing and
 * moves on to the next number once that file would pass 500000 bytes. getRecords reads the first
 * valid file in the listing, deletes it and returns its text. A valid name is a dot plus seven
 * characters that read as a decimal, and scans delete the invalid entries they reach. Only
 * saveRecord is synchronized.
 */
package com.mt.airad;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

class RecordStore {
	private String readRecordFile() {
		File recordFile;
		FileInputStream fin;
		BufferedReader in;
		String rs, ls;
		StringBuilder sb;

		rs = "";

		// Unmounted storage, no valid file, or an I/O error all yield an empty string.
		if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			AdLog.debug("sd卡 ： 不可读");
		} else {
			try {
				fin = null;
				recordFile = findRecordFile();
				if (recordFile != null) {
					fin = new FileInputStream(recordFile);
					in = new BufferedReader(new InputStreamReader(fin));

					sb = new StringBuilder();
					try {
						while ((ls = in.readLine()) != null) {
							sb.append(ls);
							// Each line gets its newline back, so non-empty content always ends
							// with one.
							sb.append('\n');
						}
					} finally {
						in.close();
					}
					// Deleting the file after reading consumes it, so the next call picks another
					// valid file.
					recordFile.delete();
					rs = new String(sb);
				}
			} catch (IOException e) {
				AdLog.error("DataCollection reading record", e);
				rs = "";
			}
		}
		return rs;
	}

	private String pickRecordFile(File[] rsFiles, int contentLength) {
		String filename;
		File lastFile;
		float index;

		lastFile = null;
		if (rsFiles != null) {
			for (int i = rsFiles.length - 1; i >= 0; i--) {
				if (isValidRecordName(rsFiles[i].getName())) {
					lastFile = rsFiles[i];
					break;
				} else
					rsFiles[i].delete();
			}
			// Example of rolling over: lastFile ".0000041" holds 499990 bytes and the record is 20
			// characters, which exceeds 500000. "0.0000041" scales to 41, plus 1 gives 42,
			// formatted as ".0000042". With no valid file, or no listing at all, the name is
			// ".0000001".
			if (lastFile == null || lastFile.length() + contentLength > 500000) {
				filename = "";
				if (lastFile == null) // there is no file conforms to the
										// length rules
				{
					filename = ".0000001";
				} else {
					index = Float.valueOf("0" + lastFile.getName());
					index = (index * 10000000 + 1) / 10000000;
					filename = String.format(java.util.Locale.US, "%.7f", index).substring(1);
				}

				return filename;
			} else {
				return lastFile.getName();
			}
		} else {
			filename = ".0000001";
			return filename;
		}
	}

	/**
	 * ".0000001" passes because "0.0000001" parses; ".abcdefg" fails the parse, and any name not
	 * exactly eight characters long fails the length test.
	 */
	private boolean isValidRecordName(String filename) {
		boolean retVal = false;
		if (filename.startsWith(".")) {
			if (filename.length() == 8) {
				try {
					Float.valueOf("0" + filename);
					retVal = true;
				} catch (NumberFormatException e) {
					AdLog.error("file is not valid", e);
				}
			}
		}
		return retVal;
	}

	/**
	 * Creates the folder when it is absent, then returns the first valid entry, deleting invalid
	 * ones found before it; returns null when there is none.
	 */
	private File findRecordFile() {
		File dir;
		File recordFile;
		File[] rsFiles;
		recordFile = null;
		String path = Environment.getExternalStorageDirectory() + "/.AirAD/tempFile/.cache/";
		dir = new File(path);
		if (!dir.exists()) {
			dir = new File(path);
			dir.mkdirs();
		}

		rsFiles = dir.listFiles();
		if (rsFiles != null) {
			for (int i = 0; i < rsFiles.length; i++) {
				if (isValidRecordName(rsFiles[i].getName())) {
					recordFile = rsFiles[i];
					break;
				} else {
					recordFile = null;
					rsFiles[i].delete();
				}
			}
		}
		return recordFile;
	}

	private void writeRecord(String rs) {
		File recordFile;
		File dir;
		File[] rsFiles;
		BufferedOutputStream out;
		if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			AdLog.debug("sd卡 ： 不可读");
		} else {
			try {
				// create data folder
				String path = Environment.getExternalStorageDirectory() + "/.AirAD/tempFile/.cache/";
				dir = new File(path);
				// A plain file sitting at the folder path is removed so that mkdirs can create the
				// directory.
				if (!dir.isDirectory()) {
					dir.delete();
				}
				if (!dir.exists()) {
					dir = new File(path);
					dir.mkdirs();
				}

				rsFiles = dir.listFiles();
				// search data file
				String filename = pickRecordFile(rsFiles, rs.length());
				recordFile = new File(path + filename);
				out = new BufferedOutputStream(new FileOutputStream(recordFile, true));
				try {
					// The leading space separates this record from earlier ones appended to the
					// same file.
					out.write((" " + rs).getBytes());
					out.flush();
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	protected String getRecords() {
		return readRecordFile();
	}

	protected synchronized void saveRecord(String rs) {
		writeRecord(rs);
	}

	/**
	 * Measures the file getRecords would read, not the one writes go to. Like getRecords, it
	 * creates the folder and deletes invalid entries.
	 */
	protected int getRecordSize() {
		File record = findRecordFile();
		int size = 0;
		if (record == null) {
			size = 0;
		} else {
			size = (int) record.length();
		}

		return size;
	}

}
