/*
 * Opens the named file as a buffered line reader. Bytes are decoded with
 * eMsLocale.FILE_SYSTEM_IN_CHAR_SET as it stands at construction.
 */
package pluto.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import pluto.lang.eMsLocale;

/**
 * eMsLocale.FILE_SYSTEM_IN_CHAR_SET 으로 읽는 줄 단위 파일 reader
 */
public class eMsFileReader extends BufferedReader {

	public eMsFileReader(String file) throws IOException {
		super(new InputStreamReader(new FileInputStream(file), eMsLocale.FILE_SYSTEM_IN_CHAR_SET));
	}
}
