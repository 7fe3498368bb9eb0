package mercury.contents.mass.webpoll;

/**
 * 웹폴 폼에 넣은 숨은 필드 emsinfo_N 하나의 뜻: 번호, 설명, 문항 이름, 보기 값, 문항 종류.
 */
public class WebPollMetaData {

	protected final int INDEX;
	protected final String DESC;
	protected final String NAME;
	protected final String VALUE;
	protected final short TYPE;

	public WebPollMetaData(int index, String desc, String name, String value, short type) {
		INDEX = index;
		DESC = desc;
		NAME = name;
		VALUE = value;
		TYPE = type;
	}
}
