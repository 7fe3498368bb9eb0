package pluto.mail;

import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 스케쥴의 발송타입(SEND_TYPE)과 발송상태(SEND_STATE)에 따라 발송 객체를 만드는 팩토리.<br>
 * 4 : 발송 Task, 5 : ContentPD, 6 : ListMaker
 * <pre>
 * &lt;type value="SEND_TYPE" state="SEND_STATE"&gt;
 *   &lt;Instance name="Task|ContentPD|ListMaker" class="..."/&gt;
 * &lt;/type&gt;
 * </pre>
 */
public class MailSendingInstanceFactory {

	private static final Logger log = LoggerFactory.getLogger(MailSendingInstanceFactory.class);

	public static final String __UNDER_BAR__ = "_";

	/** TYPE_STATE_Name => Class */
	private static Hashtable InstanceMap = new Hashtable();

	/**
	 * type 설정을 더한다. 여러 TARGET 에서 불러도 앞의 설정은 남는다.
	 */
	public static void init(Object tmp) throws Exception {
		Element TargetNode = (Element) tmp;
		NodeList TargetNodeList = TargetNode.getElementsByTagName("type");

		for (int i = 0; i < TargetNodeList.getLength(); i++) {
			Element TypeNode = (Element) TargetNodeList.item(i);
			String SendTypeName = TypeNode.getAttribute("value");
			String SendStateName = TypeNode.getAttribute("state");

			NodeList InstanceNodeList = TypeNode.getElementsByTagName("Instance");
			for (int j = 0; j < InstanceNodeList.getLength(); j++) {
				Element SubNode = (Element) InstanceNodeList.item(j);
				String key = SendTypeName.concat(__UNDER_BAR__).concat(SendStateName).concat(__UNDER_BAR__).concat(SubNode.getAttribute("name"));
				InstanceMap.put(key, Class.forName(SubNode.getAttribute("class")));
				if (log.isDebugEnabled()) {
					log.debug("regist {} => {}", key, SubNode.getAttribute("class"));
				}
			}
		}
	}

	/**
	 * 스케쥴 정보의 SEND_TYPE, SEND_STATE 로 객체를 만든다.<br>
	 * ListMaker(6) 가 설정되지 않은 경우 null 을 돌려준다.
	 */
	public static Object getInstance(Properties info, short instance_type) throws Exception {
		String name = null;
		switch (instance_type) {
			case 4: name = "Task"; break;
			case 5: name = "ContentPD"; break;
			case 6: name = "ListMaker"; break;
			default: throw new RuntimeException("Invalid Instance Type");
		}

		String TargetKey = new StringBuilder(String.valueOf(info.getProperty("SEND_TYPE"))).append(__UNDER_BAR__)
				.append(info.getProperty("SEND_STATE")).append(__UNDER_BAR__).append(name).toString();
		Class classes = (Class) InstanceMap.get(TargetKey);

		if (classes == null) {
			if (instance_type == 6) {
				return null;
			}
			throw new RuntimeException("Unregist Instance Type=>" + TargetKey);
		}
		return classes.newInstance();
	}
}
