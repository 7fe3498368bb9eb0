package jupiter.mass.log.updator;

import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;

public class ExternalConnectionFactory {
	private static ConnectInfo TARGET_CONNECT_INFO = null;
	private static String EX_NAME;
	private ConnectInfo connectInfo = TARGET_CONNECT_INFO;
	static {
		// This runs while EX_NAME is still null, so String.valueOf makes the keys start with
		// "null", as in "null.db.driver".
		initConnectInfo();
	}

	// EX_NAME 을 접두어로 하는 설정값으로 접속 정보를 구성
	private static void initConnectInfo() {
		TARGET_CONNECT_INFO = new ConnectInfo();
		TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty(new StringBuilder(String.valueOf(EX_NAME)).append(".db.driver").toString()));
		TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty(new StringBuilder(String.valueOf(EX_NAME)).append(".db.url").toString()));
		TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty(new StringBuilder(String.valueOf(EX_NAME)).append(".db.id").toString()));
		TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty(new StringBuilder(String.valueOf(EX_NAME)).append(".db.pass").toString()));
		TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty(new StringBuilder(String.valueOf(EX_NAME)).append(".db.init").toString()));
		TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem.getProperty(new StringBuilder(String.valueOf(EX_NAME)).append(".db.base.charset").toString()));
		TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem.getProperty(new StringBuilder(String.valueOf(EX_NAME)).append(".db.out.charset").toString()));
		TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem.getProperty(new StringBuilder(String.valueOf(EX_NAME)).append(".db.in.charset").toString()));
	}

	private ExternalConnectionFactory() {
	}

	public ExternalConnectionFactory(String name) {
		// EX_NAME and TARGET_CONNECT_INFO are static, so the info built for this name is kept
		// in the instance before another constructor call can replace it.
		synchronized (ExternalConnectionFactory.class) {
			EX_NAME = name;
			initConnectInfo();
			connectInfo = TARGET_CONNECT_INFO;
		}
	}

	public eMsConnection getConnection() throws Exception {
		// Connections come from the connection info built for this instance's name.
		return ConnectionPool.getConnection(connectInfo);
	}

	/**
	 * 외부 데이터 conn close
	 */
	public void close(eMsConnection econ) {
		econ.close();
	}
}
