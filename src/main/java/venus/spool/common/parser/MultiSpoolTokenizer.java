package venus.spool.common.parser;

import java.util.LinkedList;

/**
 * 같은 도메인의 스풀 여러 줄을 구분자("&lt;*&gt;")로 이은 다중 수신 정보를 한 줄씩 나눈다.
 */
public class MultiSpoolTokenizer
{
	private final String DELIM;
	private final LinkedList TOKENS = new LinkedList();
	private final SpoolAnalyzer ANALYZER;
	private String DOMAIN = null;

	public MultiSpoolTokenizer(String delim) throws Exception
	{
		DELIM = delim;
		ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();
	}

	/** 나누고, 첫 줄의 도메인을 잡아 둔다 (메일 도메인이 없는 SMS 번호, 푸시 토큰은 ""). */
	public void parse(String src) throws Exception
	{
		TOKENS.clear();
		DOMAIN = null;
		int from = 0;
		while (true) {
			int idx = src.indexOf(DELIM, from);
			TOKENS.add(idx < 0 ? src.substring(from) : src.substring(from, idx));
			if (idx < 0) break;
			from = idx + DELIM.length();
		}
		for (Object token : TOKENS) {
			if (token.toString().trim().length() > 0) {
				DOMAIN = ANALYZER.pickupDomain(token.toString());
				if (DOMAIN == null) DOMAIN = "";
				break;
			}
		}
	}

	public boolean hasMoreTokens()
	{
		return !TOKENS.isEmpty();
	}

	public String nextToken()
	{
		return (String) TOKENS.removeFirst();
	}

	public String getDomain()
	{
		return DOMAIN;
	}
}
