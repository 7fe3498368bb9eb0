package moon.logprocess.module;

import java.util.Properties;

/**
 * 로그 파일 이름과 그 이름의 가변 부분(info)을 서로 바꾼다. 대상 로그와 백업 로그는 같은 info를
 * 나누어 가지므로, 백업 로그 이름에서 대상 로그 이름을 다시 만들 수 있다.
 * 이름은 log.head + info + log.tail 이다. 예: head "smtp_", tail ".log" 이면
 * "smtp_2024010112.log" 의 info 는 "2024010112".
 */
public class LogFileNamePatch {

	protected String _HEAD_ = "";
	protected String _TAIL_ = "";

	public LogFileNamePatch() {
	}

	/**
	 * 접두어를 뗀 설정에서 log.head, log.tail 을 읽는다. 없는 값은 빈 문자열이다.
	 */
	public void init(Object obj) {
		Properties prop = (Properties) obj;
		_HEAD_ = prop.getProperty("log.head", "");
		_TAIL_ = prop.getProperty("log.tail", "");
	}

	/**
	 * 파일 이름에서 head와 tail을 뗀 info를 돌려준다. 붙어 있지 않은 쪽은 그대로 둔다.
	 */
	public String getInfo(String file_name) {
		if (file_name == null) return null;
		String info = file_name;
		if (info.startsWith(_HEAD_)) info = info.substring(_HEAD_.length());
		if (_TAIL_.length() > 0 && info.endsWith(_TAIL_)) info = info.substring(0, info.length() - _TAIL_.length());
		return info;
	}

	public String getInverseInfo(String info) {
		if (info == null) return null;
		return _HEAD_.concat(info).concat(_TAIL_);
	}
}
