package pluto.lang;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 프로세스 공통 설정값(LOCALE). 모든 값은 init 전에도 쓸 수 있는 기본값을 가진다.<br>
 * init 은 LOCALE 의 var 이름이 필드 이름과 같은 값을 필드 타입에 맞게 넣는다
 * (String[] 은 쉼표 구분, boolean 은 "true"/"Y", ThreadGroup 은 그룹 이름). 없는 이름은 로그만 남긴다.
 */
public class eMsLocale {
	private static final Logger log = LoggerFactory.getLogger(eMsLocale.class);

	/* charsets */
	public static String CHAR_SET = "UTF-8";
	public static String FILE_SYSTEM_IN_CHAR_SET = "UTF-8";
	public static String FILE_SYSTEM_OUT_CHAR_SET = "UTF-8";
	public static String DB_IN_CHAR_SET = "UTF-8";
	public static String MAIL_BASE_CHAR_SET = "UTF-8";
	public static String MAIL_MIME_CHAR_SET = "UTF-8";
	public static String HEADER_MIME_CHAR_SET = "UTF-8";

	/* mysql | oracle */
	public static String DB_TYPE = "mysql";

	/* ms */
	public static long OUT_OF_MEMORY_ERROR_INTERVAL = 10000L;

	/* SMTP timeouts (ms) */
	public static int TIMEOUT_CONNECT = 30000;
	public static int TIMEOUT_INIT = 60000;
	public static int TIMEOUT_HELO = 60000;
	public static int TIMEOUT_MAILFROM = 60000;
	public static int TIMEOUT_RCPT = 60000;
	public static int TIMEOUT_DATAINIT = 60000;
	public static int TIMEOUT_DATABLOCK = 120000;
	public static int TIMEOUT_RSET = 30000;

	public static int SMTP_REST_LIMIT = 10;
	public static int SMTP_CONNECT_TRY_LIMIT = 2;
	public static int SMTP_INIT_TRY_LIMIT = 2;
	public static int LINK_LENGTH_LIMIT = 200;

	/* HELO name, local bind address */
	public static String[] SMTP_LOCAL_HOST = { "localhost" };
	public static String[] LOCAL_ADDR_IP = { "0.0.0.0" };

	public static boolean MGS_FLAG = false;
	public static String MGS_SERVER = "";
	public static String MGS_PORT = "25";
	public static String MGS_SEQ_HEADER = "SEQ ";

	public static boolean HASH_SEND_MAP_PROCESS = true;
	public static boolean ATTACH_LOGIC_EXECUTE_FLAG = false;
	public static boolean NO_MX_RECORED_REJECT_FLAG = false;

	/* HELO 를 다시 보내는 도메인 목록 (indexOf 로 찾는다) */
	public static String RSET_HELO_RESEND_DOMAIN = "";

	public static ThreadGroup EMS_ROOT_THREAD_GROUP = new ThreadGroup("EMS");

	public static String DEFAULT_HEADER = "";
	public static String CONTENT_DEFAULT_HEADER = "";
	public static String CONTENT_DEFAULT_TAIL = "";

	/* 1 BASE64, 2 QP, 3 UUENCODE, 그 외 plain */
	public static String MAIL_ENC_TYPE = "1";

	/* 에러 난 MX 를 다시 쓰기까지의 시간 (ms) */
	public static long DISABLED_TIME_OF_MX = 600000L;

	public static synchronized void init(Object obj) throws Exception {
		Properties prop = (Properties) obj;
		Enumeration names = prop.propertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			String value = prop.getProperty(name);
			Field field = null;
			try {
				field = eMsLocale.class.getField(name);
			} catch (NoSuchFieldException e) {
				log.error("UNKNOWN LOCALE VAR : {}", name);
				continue;
			}
			if (!Modifier.isStatic(field.getModifiers())) continue;

			Class type = field.getType();
			value = value.trim();
			if (type == String.class) {
				field.set(null, value);
			} else if (type == int.class) {
				field.setInt(null, Integer.parseInt(value));
			} else if (type == long.class) {
				field.setLong(null, Long.parseLong(value));
			} else if (type == boolean.class) {
				field.setBoolean(null, value.equalsIgnoreCase("true") || value.equalsIgnoreCase("Y"));
			} else if (type == String[].class) {
				String[] list = value.split(",");
				for (int i = 0; i < list.length; i++) list[i] = list[i].trim();
				field.set(null, list);
			} else if (type == ThreadGroup.class) {
				field.set(null, new ThreadGroup(value));
			}
			log.debug("LOCALE {}={}", name, value);
		}
	}
}
