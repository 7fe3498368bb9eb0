/*
 * Holds one body that is the same for every recipient. setContents(src) either stores src as the
 * body or, when src is a URL, stores what FileElement reads from it. Both convert overloads return
 * that stored text.
 */
package mercury.contents.common.parser;

import java.util.Properties;

import pluto.io.FileElement;

/**
 * 본문을 그대로 쓰는 파서. 원본이 URL(file://, http:// ...)이면 그 파일 내용이 본문이다.
 */
public class SimpleBodyParser implements BodyParser {

	protected String origin = null;
	protected String contents = null;
	private String name = null;

	public SimpleBodyParser() {
	}

	public void setName(String value) {
		name = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public synchronized void setContents(String src) throws Exception {
		origin = src;
		setName(src);
		// Only a string with a file, http, https or ftp prefix is fetched. Any other string, plain
		// HTML included, becomes the body as it is.
		contents = isUrl(src) ? FileElement.getFileBody(src) : src;
	}

	@Override
	public void setContents(String original, String contents, String name) throws Exception {
		// No URL check is made here, so the caller supplies the body text that is already
		// resolved.
		this.origin = original;
		this.contents = contents;
		setName(name);
	}

	@Override
	public String getContents() {
		return contents;
	}

	@Override
	public String convert(Object info1, Object info2, Properties prop) throws Exception {
		return convert(info1, info2);
	}

	/** info1 수신자 정보, info2 기본 매핑 */
	public String convert(Object info1, Object info2) throws Exception {
		// Both arguments are ignored, so every recipient gets an identical body, and null until
		// setContents has run.
		return contents;
	}

	protected static boolean isUrl(String src) {
		return src != null && (src.startsWith("file://") || src.startsWith("http://") || src.startsWith("https://") || src.startsWith("ftp://"));
	}
}
