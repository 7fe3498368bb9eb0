package mercury.contents.common.parser;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import pluto.io.FileElement;

/**
 * 첨부 파일을 읽어 base64 본문(76자 줄)으로 만든다. 메시지 타입 5(binary)가 그대로 쓴다.
 */
public class BinaryAttachBodyParser extends SimpleBodyParser {

	public BinaryAttachBodyParser() {
		super();
	}

	/** 첨부 파일 경로 또는 URL */
	public void setContentsAttach(String filePath) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		FileElement.putFileBodyToStream(filePath, out);
		origin = filePath;
		contents = Base64.getMimeEncoder().encodeToString(out.toByteArray());
		setName(FileElement.getFileName(filePath));
	}

	@Override
	public synchronized void setContents(String src) throws Exception {
		setContentsAttach(src);
	}
}
