package pluto.log;

/**
 * 로그 한 줄을 레코드로 바꾸는 파서. 로그 분석 태스크의 parser.class 로 지정한다.
 */
public interface LogParser {

	public void setParsingRules(Object rules) throws Exception;

	/**
	 * @return the parsed record, or null for a line to skip
	 */
	public Object parse(String line) throws Exception;

	public void setExternalLogProcessor(LogProcessor processor) throws Exception;
}
