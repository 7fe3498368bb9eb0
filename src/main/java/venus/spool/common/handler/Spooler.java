package venus.spool.common.handler;

/**
 * 재발송 큐에 스풀을 쌓는 객체 (SpoolingManager 가 사용). 구현 클래스는 static init(Object) 과 인자 없는 생성자를 가진다.
 */
public interface Spooler {

	public void addSpool(Object spool) throws Exception;

	public boolean storeNext();

	public void switchSpool() throws Exception;

	public void clean();
}
