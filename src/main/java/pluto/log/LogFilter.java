package pluto.log;

/**
 * 파싱된 레코드를 갱신 전에 변환하는 필터. 로그 분석 태스크의 filter.class 로 지정한다.
 */
public interface LogFilter {

	public void setFilteringRules(Object rules) throws Exception;

	public Object convert(Object record) throws Exception;
}
