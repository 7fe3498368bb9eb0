package pluto.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * 리포트 키를 리포트 메세지로 바꾼다. 메세지는 message.file 이 가리키는 properties 파일에서 읽는다.
 * 등록되지 않은 키는 키 그대로 돌려준다.
 */
public class ReportMessageManager {

	public final static String KEY_MESSAGE_FILE = "message.file";

	private static Properties MESSAGES = new Properties();

	public static synchronized void init(Object obj) throws Exception {
		Properties prop = (Properties) obj;
		Properties messages = new Properties();
		InputStream in = new FileInputStream(prop.getProperty(KEY_MESSAGE_FILE));
		try {
			messages.load(new java.io.InputStreamReader(in, "UTF-8"));
		} finally {
			in.close();
		}
		MESSAGES = messages;
	}

	public static String getProperty(String key) {
		return MESSAGES.getProperty(key, key);
	}
}
