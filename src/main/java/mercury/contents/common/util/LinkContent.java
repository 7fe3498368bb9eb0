package mercury.contents.common.util;

/**
 * 본문의 링크(&lt;a href=..&gt;..&lt;/a&gt;) 하나. toString() 은 원래 태그 그대로.
 */
public class LinkContent {

	private final String ID;
	private final String ORIGINAL;
	private final int URL_START;
	private final int URL_END;
	private final String CONTENT;

	/**
	 * @param id 클릭 아이디
	 * @param original 여는 태그부터 닫는 태그까지
	 * @param urlStart original 안 href 값의 시작
	 * @param urlEnd original 안 href 값의 끝
	 * @param content 링크 글자 (태그를 뺀)
	 */
	public LinkContent(String id, String original, int urlStart, int urlEnd, String content) {
		this.ID = id;
		this.ORIGINAL = original;
		this.URL_START = urlStart;
		this.URL_END = urlEnd;
		this.CONTENT = content;
	}

	public String getID() {
		return ID;
	}

	public String getUrl() {
		return ORIGINAL.substring(URL_START, URL_END);
	}

	public String getContent() {
		return CONTENT;
	}

	/** href 만 trackingUrl 로 바꾼 링크 */
	public String getLinkConvert(String trackingUrl) {
		return new StringBuilder(ORIGINAL.length() + trackingUrl.length()).append(ORIGINAL, 0, URL_START)
				.append(trackingUrl).append(ORIGINAL.substring(URL_END)).toString();
	}

	@Override
	public String toString() {
		return ORIGINAL;
	}
}
