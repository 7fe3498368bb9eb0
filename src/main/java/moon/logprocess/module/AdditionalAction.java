package moon.logprocess.module;

import pluto.db.eMsConnection;

/**
 * 분석 Task 한 회차가 끝난 뒤 같은 connection으로 실행되는 부가 작업
 * (addtional.action.class 에 쉼표로 나열). isValidTime 이 true 일 때만 init_connection,
 * execute 가 불리고, clean 은 항상 불린다. init 에는 Task 설정 전체가 넘어온다.
 */
public interface AdditionalAction {

	public void init(Object prop) throws Exception;

	public boolean isValidTime();

	public void init_connection(eMsConnection conn) throws Exception;

	public void execute() throws Exception;

	public void clean();
}
