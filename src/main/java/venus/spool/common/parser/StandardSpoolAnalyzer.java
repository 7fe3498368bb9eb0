package venus.spool.common.parser;

import java.util.ArrayList;
import java.util.List;

import pluto.config.eMsSystem;
import pluto.util.StringUtil;
import pluto.util.convert.DelimConvertor;

/**
 * 기본 스풀 포맷. spool.delimit("|") 으로 나눈 한 줄:
 * <pre>
 * 0 토큰 | 1 STYPE | 2 POST_ID | 3 LIST_TABLE | 4 STEP | 5 LIMIT_DATE | 6 NEXT_GEN | 7 SECURE_FLAG
 * | 8 ADDITIONAL_INFO | 9 ROW_ID | 10 OS | 11 M_ID | 12 NOTI_FLAG | 13 M_NAME | 14 MAPPING(줄 끝까지)
 * </pre>
 * 토큰이 줄 맨 앞이고(암호화된 토큰은 "암호문&lt;TMS_DECRYPT&gt;평문"), M_ID 가 11번째(Popper 재필터),
 * MAPPING 은 이미 구분자로 이어진 값이라 마지막에 그대로 둔다. 나머지 값은 DelimConvertor 로 인코딩한다.
 */
public class StandardSpoolAnalyzer extends SpoolAnalyzer
{
	public static final String DECRYPT_MARK = "<TMS_DECRYPT>";

	private static final String[] FIELDS = { null, "STYPE", "POST_ID", "LIST_TABLE", "STEP", "LIMIT_DATE", "NEXT_GEN",
			"SECURE_FLAG", "ADDITIONAL_INFO", "ROW_ID", "OS", "M_ID", "NOTI_FLAG", "M_NAME", "MAPPING" };

	private static final int MAPPING_INDEX = 14;

	private static String DELIM = eMsSystem.getProperty("spool.delimit", "|");

	private final StringBuffer buffer = new StringBuffer(256);

	public StandardSpoolAnalyzer()
	{
		super();
	}

	@Override
	public synchronized SpoolAnalyzer parse(String src) throws Exception
	{
		List fields = split(src);
		if (fields.size() < MAPPING_INDEX)
			throw new Exception("INVALID SPOOL FORMAT [" + src + "]");
		clear();
		String token = (String) fields.get(0);
		int idx = token.indexOf(DECRYPT_MARK);
		if (idx >= 0) {
			setProperty("TOKEN_ENCRYPT", decode(token.substring(0, idx)));
			token = token.substring(idx + DECRYPT_MARK.length());
		}
		setTokenID(decode(token));
		for (int i = 1; i < MAPPING_INDEX; i++)
			setProperty(FIELDS[i], decode((String) fields.get(i)));
		setMapping(fields.size() > MAPPING_INDEX ? (String) fields.get(MAPPING_INDEX) : "");
		return this;
	}

	/**
	 * 줄 맨 앞 토큰의 도메인. 필드가 모자란 줄은 형식 오류로 null.
	 */
	@Override
	public synchronized String pickupDomain(String src) throws Exception
	{
		if (src == null) return null;
		int idx = src.indexOf(DELIM);
		if (idx < 0 || split(src).size() < MAPPING_INDEX) return null;
		String token = src.substring(0, idx);
		int mark = token.indexOf(DECRYPT_MARK);
		if (mark >= 0) token = token.substring(mark + DECRYPT_MARK.length());
		return StringUtil.getDomain(decode(token));
	}

	/** 재발송(다음 STEP)용 줄: 암호화된 토큰이 있으면 암호문만 남긴다. */
	@Override
	public synchronized String compose() throws Exception
	{
		String encrypted = getProperty("TOKEN_ENCRYPT");
		return composeLine(encrypted != null && encrypted.length() > 0 ? encode(encrypted) : encode(getTokenID()), true);
	}

	@Override
	public synchronized String composeSingleRcptSend() throws Exception
	{
		return composeLine(composeToken(), true);
	}

	/** 다중 발송용: 토큰과 M_ID 만 쓰고 이름, 매핑은 비운다. */
	@Override
	public synchronized String composeMultiRcptSend() throws Exception
	{
		return composeLine(composeToken(), false);
	}

	private String composeToken()
	{
		String encrypted = getProperty("TOKEN_ENCRYPT");
		if (encrypted != null && encrypted.length() > 0)
			return encode(encrypted) + DECRYPT_MARK + encode(getTokenID());
		return encode(getTokenID());
	}

	private String composeLine(String token, boolean full)
	{
		StringBuilder line = new StringBuilder(256).append(token);
		for (int i = 1; i < MAPPING_INDEX - 1; i++)
			line.append(DELIM).append(encode(getProperty(FIELDS[i])));
		line.append(DELIM).append(full ? encode(getProperty("M_NAME")) : "");
		line.append(DELIM).append(full ? nvl(getMapping()) : "");
		return line.toString();
	}

	/** 구분자로 나눈다 (빈 필드 유지). MAPPING 자리부터는 나누지 않는다. */
	private static List split(String src)
	{
		List returnValue = new ArrayList(MAPPING_INDEX + 1);
		int from = 0;
		while (returnValue.size() < MAPPING_INDEX) {
			int idx = src.indexOf(DELIM, from);
			if (idx < 0) break;
			returnValue.add(src.substring(from, idx));
			from = idx + DELIM.length();
		}
		returnValue.add(src.substring(from));
		return returnValue;
	}

	private String encode(String value)
	{
		return value == null ? "" : DelimConvertor.encode(value);
	}

	private String decode(String value)
	{
		buffer.setLength(0);
		DelimConvertor.decodeToBuffer(buffer, value);
		return buffer.toString();
	}

	private static String nvl(String value)
	{
		return value == null ? "" : value;
	}
}
