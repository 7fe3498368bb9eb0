package pluto.log;

import pluto.db.eMsConnection;

/**
 * 레코드 하나를 DB 에 반영하는 업데이터. 로그 분석 태스크의 updator.class / pre.updator.class.
 */
public interface LogUpdator {

	public void init_connection(eMsConnection conn) throws Exception;

	public void clear_connection();

	public void ensureDBConnection() throws Exception;

	public void setStart() throws Exception;

	public void setEnd() throws Exception;

	public void setUpdateRules(Object rules) throws Exception;

	public void setDefaultUpdator(LogUpdator updator);

	/**
	 * @return a result text written to the back log
	 */
	public String update(Object record) throws Exception;
}
