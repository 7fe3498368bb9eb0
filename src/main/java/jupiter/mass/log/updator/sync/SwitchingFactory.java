package jupiter.mass.log.updator.sync;

import java.util.HashMap;
import java.util.Map;

/**
 * 이름별 전환(switching) 잠금을 하나씩 만들어 나누어 준다. 같은 이름이면 같은 SwitchingService 를 돌려준다.
 * ("push": 외부 push DB 의 발송 로그를 로컬 DB 로 옮기는 PushToTmsTransfer)
 */
public class SwitchingFactory {

	private static final SwitchingFactory INSTANCE = new SwitchingFactory();

	private final Map<String, SwitchingService> SERVICES = new HashMap<String, SwitchingService>();

	private SwitchingFactory() {
	}

	public static SwitchingFactory getSwitchingFactory() {
		return INSTANCE;
	}

	public synchronized SwitchingService getInstance(String name) {
		SwitchingService service = SERVICES.get(name);
		if (service == null) {
			service = new SwitchingService(name);
			SERVICES.put(name, service);
		}
		return service;
	}
}
