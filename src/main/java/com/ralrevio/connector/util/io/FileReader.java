/*
 * Reads a whole file either as text lines added to a caller's list or as one byte array, logging
 * failures instead of throwing them.
 */
package com.ralrevio.connector.util.io;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class FileReader {
	
	private static final Logger L = new Logger(FileReader.class);
	
	public enum ReadLinesResult { FILE_NOT_FOUND, IO_ERROR, SUCCESS }
	
	/**
	 * Lines are appended to the given list, so lines read before an I/O error stay in it. The text
	 * is decoded with the platform default charset, and line terminators are stripped.
	 */
	public static ReadLinesResult readLines(File file, List<String> lines) {
		 
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			 
			String readLine;
			while ((readLine = bufferedReader.readLine()) != null) {
				lines.add(readLine);
			} 
			
			return ReadLinesResult.SUCCESS;
			
		} catch (FileNotFoundException e) {
			L.e("readLines", e.getMessage());
			e.printStackTrace();
			return ReadLinesResult.FILE_NOT_FOUND;
			
		} catch (IOException e) {
			L.e("readLines", e.getMessage());
			e.printStackTrace();
			return ReadLinesResult.IO_ERROR;
			
		} finally {
			// The finally block closes the reader on every path, including after a return, and a
			// failure to close only logs and leaves the result unchanged.
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e1) {
					L.w("readLines ignoring exception", e1.getMessage());
					e1.printStackTrace();
				}
			} 
		}
	}
	
	/**
	 * Returns null if the file cannot be opened. Once the buffer sized to the file length exists,
	 * it is returned even after a later I/O error. An empty file gives an empty array, because a
	 * read into a zero-length buffer returns 0 rather than -1.
	 */
	public static byte[] readBytes(File file) {
		InputStream in = null;
		byte[] buffer = null;
		try {
			in = new FileInputStream(file);
			buffer = new byte[(int) file.length()];
			int read = in.read(buffer);
			if (read == -1) 
				throw new IOException("EOF reached while trying to read the whole file");
			
		} catch (FileNotFoundException e) {
			L.e("readBytes", file, e.getMessage());
			e.printStackTrace();
			
		} catch (IOException e) {
			L.e("readBytes", file, e.getMessage());
			e.printStackTrace();
			
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return buffer;
	}

}
