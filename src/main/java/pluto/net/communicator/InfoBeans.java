package pluto.net.communicator;

import java.util.Properties;

/**
 * 관리 소켓 요청 하나의 값(key=value)과 처리 결과("RESULT").
 */
public class InfoBeans {

	private final Properties args = new Properties();

	public InfoBeans() {
	}

	public Properties getArgs() {
		return args;
	}

	public String toString() {
		return args.toString();
	}
}
