/*
 * Reads a file on the local disk. parse records its size, and getStream opens it, holding the one
 * open stream that close releases.
 */
package pluto.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 로컬 파일. URL 은 경로 그대로이거나 "file://경로" 이다.
 */
public class LocalFileElement extends FileElement {

	private InputStream STREAM = null;

	public LocalFileElement() throws Exception {
	}

	public LocalFileElement(File file) throws Exception {
		parse(file.getPath());
	}

	@Override
	public void parse(String url) throws Exception {
		super.parse(url);
		File file = new File(getPath());
		// A missing file gets size 0. The length is cast to int.
		FileSize = file.exists() ? (int) file.length() : 0;
	}

	protected String getPath() {
		return FileUrl.startsWith("file://") ? FileUrl.substring(7) : FileUrl;
	}

	@Override
	public InputStream getStream() throws Exception {
		// Closes any earlier stream first, so only the newest one stays open.
		close();
		STREAM = new FileInputStream(getPath());
		return STREAM;
	}

	@Override
	public void close() {
		if (STREAM != null) {
			try { STREAM.close(); } catch (Exception e) {}
			STREAM = null;
		}
	}
}
