package mercury.contents.common.body;

/**
 * 수신자별 첨부 파일 하나 (경로, 메일에 보일 이름).
 */
public class AttachBean {

	private final String file_path;
	private final String file_name;

	public AttachBean(String filePath, String fileName) {
		this.file_path = filePath;
		this.file_name = fileName;
	}

	public String getFile_path() {
		return file_path;
	}

	public String getFile_name() {
		return file_name;
	}
}
