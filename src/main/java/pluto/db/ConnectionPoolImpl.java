package pluto.db;

import java.util.Properties;

/**
 * ConnectionPool 이 "pool.class" 로 생성하여 사용하는 Connection 할당 객체의 인터페이스.
 */
public interface ConnectionPoolImpl {

	/**
	 * ConnectionPool.init 에 전달된 설정 정보로 초기화한다.
	 */
	public void inner_init(Properties prop) throws Exception;

	/**
	 * 기본(ems) 접속 정보로 연결된 Connection 을 반환한다.
	 */
	public eMsConnection get() throws Exception;

	/**
	 * 지정한 접속 정보로 연결된 Connection 을 반환한다.
	 */
	public eMsConnection get(ConnectInfo info) throws Exception;
}
