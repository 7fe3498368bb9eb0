package mercury.contents.common.basic;

import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InstanceFactory {

	private static final Logger log = LoggerFactory.getLogger(InstanceFactory.class);
	
	public static final String __UNDER_BAR__ = "_";

	private static final String name = "InstanceFactory";

	/**
	 * Keys have the form type_state_kind. For example, "00_O_Message" maps to SimpleMessage.
	 */
	private static Hashtable InstanceMap = new Hashtable();

	static {
		// If one built-in class fails to load, the remaining puts are skipped and only the error
		// is logged.
		try {
			InstanceMap.put("00_O_BodyParser", Class
					.forName("mercury.contents.common.parser.FreemarkerBodyParser"));

			InstanceMap.put("00_O_Message", Class.forName("mercury.contents.common.message.SimpleMessage"));

			InstanceMap.put("00_O_MailBody", Class.forName("mercury.contents.common.body.SimpleMailBody"));
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage());
		}
	}

	public static String getName() {
		return name;
	}

	public static void init(Object tmp) throws Exception {
		Element TargetNode = (Element) tmp;
		Element SubNode = null;

		String SendTypeName = null;
		String SendStateName = null;
		String InstanceName = null;
		String InstanceClassName = null;

		NodeList TargetNodeList = TargetNode.getElementsByTagName("type");
		int TargetNodeCount = TargetNodeList.getLength();

		for (int i = 0; i < TargetNodeCount; ++i) {
			TargetNode = (Element) TargetNodeList.item(i);
			SendTypeName = TargetNode.getAttribute("value");
			SendStateName = TargetNode.getAttribute("state");

			NodeList TargetInstanceNodeList = TargetNode.getElementsByTagName("Instance");

			for (int j = 0; j < TargetInstanceNodeList.getLength(); j++) {
				SubNode = (Element) TargetInstanceNodeList.item(j);

				InstanceName = SubNode.getAttribute("name");
				InstanceClassName = SubNode.getAttribute("class");

				// An unloadable class throws here and stops the whole load, so later entries are
				// not registered.
				Class targetClass = Class.forName(InstanceClassName);

				// Puts with the same value, state and name replace the earlier class, including
				// the built-ins.
				InstanceMap.put(SendTypeName.concat(InstanceFactory.__UNDER_BAR__).concat(SendStateName).concat(
						InstanceFactory.__UNDER_BAR__).concat(InstanceName), targetClass);
			}
		}
	}

	/**
	 * Creates a new instance of the class registered for the send state and type in the given properties.
	 * 
	 * @param info
	 *            Properties
	 * @return Object
	 * @throws Exception
	 */
	public static Object getInstance(Properties info, short instance_type) throws Exception {

		// SEND_TYPE becomes the first key part and SEND_STATE the second, as init registers them.
		// SEND_TYPE "B" with SEND_STATE "A" and kind 2 looks up "B_A_Message".
		Object returnValue = getInstance(info.getProperty("SEND_TYPE"), info.getProperty("SEND_STATE"),
				instance_type);
		
		if(log.isDebugEnabled()) {
			log.debug(info.toString() + " " + returnValue.getClass().getName());	
		}

		return returnValue;
	}

	/**
	 * Creates a new instance of the class registered for the given type, state and instance kind.
	 * 
	 * @param type
	 *            String
	 * @param state
	 *            String
	 * @param instance_type
	 *            short
	 * @return Object
	 * @throws Exception
	 */
	public static Object getInstance(String type, String state, short instance_type) throws Exception {
		String TargetKey = null;
		// Kinds are 1 BodyParser, 2 Message, 3 MailBody and 5 ContentPD; any other value,
		// including 4, throws.
		switch (instance_type) {
		case 1:
			TargetKey = type.concat(InstanceFactory.__UNDER_BAR__).concat(state).concat(
					InstanceFactory.__UNDER_BAR__).concat("BodyParser");
			break;
		case 2:
			TargetKey = type.concat(InstanceFactory.__UNDER_BAR__).concat(state).concat(
					InstanceFactory.__UNDER_BAR__).concat("Message");
			break;
		case 3:
			TargetKey = type.concat(InstanceFactory.__UNDER_BAR__).concat(state).concat(
					InstanceFactory.__UNDER_BAR__).concat("MailBody");
			break;
		case 5:
			TargetKey = type.concat(InstanceFactory.__UNDER_BAR__).concat(state).concat(
					InstanceFactory.__UNDER_BAR__).concat("ContentPD");
			break;
		default:
			throw new RuntimeException("Invalid Instance Type");
		}
	

		Class classes = (Class) InstanceMap.get(TargetKey);

		if (classes == null) {
			throw new RuntimeException("Unregist Instance Type=>" + TargetKey);
		} else {
			// Each call creates a new object through the no-argument constructor; instances are
			// never shared.
			return classes.newInstance();
		}
	}
}
