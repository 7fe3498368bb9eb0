package pluto.net.communicator;

/**
 * 관리 소켓(MonitorListener)으로 들어온 요청을 처리하는 객체. 요청 값은 arg.getArgs() 에 있고, 처리
 * 결과는 같은 Properties 의 "RESULT" 에 넣는다.
 */
public interface InfoActor {

	public void execute(InfoBeans arg) throws Exception;
}
