package pluto.config;

import java.util.Properties;

/**
 * 프로세스 공통 설정(PARAM). Activator 가 PARAM 의 ext 값을 init 으로 넘긴다.
 */
public class eMsSystem {

	private static Properties PROPERTIES = new Properties();

	public static synchronized void init(Object obj) {
		Properties prop = new Properties();
		prop.putAll((Properties) obj);
		PROPERTIES = prop;
	}

	public static String getProperty(String key) {
		return PROPERTIES.getProperty(key);
	}

	public static String getProperty(String key, String def) {
		return PROPERTIES.getProperty(key, def);
	}
}
