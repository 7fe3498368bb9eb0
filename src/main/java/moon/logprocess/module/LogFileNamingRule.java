package moon.logprocess.module;

import java.io.FilenameFilter;

/**
 * 로그 파일 이름 규칙. File.list(FilenameFilter)에 넘겨져 대상 파일을 고른다.
 * setLastFile로 기준 파일이 지정되면 하위 규칙은 그 뒤의 이름만 받아들인다(null이면 모두).
 * init에는 "target."/"update." 접두어를 뗀 설정(Properties)이 넘어온다.
 */
public abstract class LogFileNamingRule implements FilenameFilter {

	protected String _LAST_FILE_NAME_ = null;

	public LogFileNamingRule() {
	}

	public void setLastFile(String last_file_name) {
		_LAST_FILE_NAME_ = last_file_name;
	}

	public abstract void init(Object prop);
}
