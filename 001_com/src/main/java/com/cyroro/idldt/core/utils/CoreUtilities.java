package com.cyroro.idldt.core.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Useful set of core utilities which are common to the DLT
 */
public class CoreUtilities {

	/**
	 * Calculates the offset of a line number in a file
	 */
	public static int getOffsetAtLine(String filePath, int lineNumber) {
		int offset = 0;
		int currentLineNumber = 0;

		InputStream is = null;
		try {
			is = new FileInputStream(new File(filePath));
		} catch (FileNotFoundException e1) {
			// file cannot be opened; report offset 0
			return 0;
		}
		InputStreamReader read = null;
		try {
			read = new InputStreamReader(is, "UTF8");
		} catch (UnsupportedEncodingException e) {
			// encoding not supported use default
			read = new InputStreamReader(is);
		}

		BufferedReader buffReader = new BufferedReader(read);

		try {
			// Lines count from zero, so a lineNumber of 0 or less returns 0. For "ab\ncd" and line
			// 1 the result is 3, just past the newline.
			while (currentLineNumber < lineNumber) {
				// End of file (-1) also counts as a line break, so the loop always ends. The
				// offset counts chars, not bytes.
				int character = buffReader.read();

				// need to account for situation where \r\n used as line break
				if (character == '\n' || character == -1) {
					currentLineNumber++;
				} else if (character == '\r') {
					// A '\r' ends the line; a '\n' right after it belongs to the same break, so
					// "\r\n" counts as one break and the offset lands after the '\n'.
					buffReader.mark(1);
					if (buffReader.read() == '\n') {
						offset++;
					} else {
						buffReader.reset();
					}
					currentLineNumber++;
				}

				offset++;
			}
		} catch (IOException e) {

		}

		try {
			buffReader.close();
		} catch (IOException e) {
		}

		return offset;
	}

}
