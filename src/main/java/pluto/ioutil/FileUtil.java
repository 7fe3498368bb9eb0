package pluto.ioutil;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import pluto.lang.eMsLocale;

/**
 * 파일 보조 함수
 */
public class FileUtil {

	/**
	 * null 이거나 닫다가 난 에러는 무시한다.
	 */
	public static void close(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception e) {
		}
	}

	/**
	 * 로컬 파일 전체를 eMsLocale.FILE_SYSTEM_IN_CHAR_SET 글로 읽는다.
	 */
	public static String readLocal(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
	}
}
