package pluto.db;

/**
 * eMsConnection 이 재사용/정리 대상으로 다루는 Statement 의 공통 인터페이스.
 */
public interface eMsStatementInterface {

	/**
	 * 내부 Statement 를 닫는다. 예외는 밖으로 던지지 않는다.
	 */
	public void close();
}
