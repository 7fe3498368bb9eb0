package mercury.contents.common.parser;

import java.util.Properties;

/**
 * 메시지 본문 원본을 받아 수신자마다 본문으로 바꾼다.
 */
public interface BodyParser {

	/** 원본(URL 이거나 본문 자체)을 받는다. */
	public void setContents(String src) throws Exception;

	/** 저장된 정보로 되살린다: 원본, 읽어 둔 본문, 이름. */
	public void setContents(String original, String contents, String name) throws Exception;

	public String getContents();

	public String getName();

	/** info1 수신자 정보, info2 기본 매핑, prop 스케줄 정보 */
	public String convert(Object info1, Object info2, Properties prop) throws Exception;
}
