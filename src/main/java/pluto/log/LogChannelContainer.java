package pluto.log;

import java.util.Hashtable;

/**
 * ID 별로 등록된 LogChannel 을 보관한다. Activator 가 LOGCHANNEL 섹션의 채널을 등록한다.
 */
public class LogChannelContainer {

	private static final Hashtable<String, LogChannel> CHANNELS = new Hashtable<String, LogChannel>();

	private LogChannelContainer() {
	}

	public static void regist(String id, LogChannel channel) {
		CHANNELS.put(id, channel);
	}

	/**
	 * @return the channel registered under id, or null
	 */
	public static LogChannel get(String id) {
		return id == null ? null : CHANNELS.get(id);
	}
}
