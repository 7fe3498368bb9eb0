/*
 * Keeps a static table of post ids with pending stop requests. execute registers POST_ID with its
 * ACT value and waits for that entry to be marked done. isStop marks an entry by writing STOP_OK,
 * while doStop only checks that the entry is present. The caller's properties receive a RESULT of
 * working, OK or TIME_OUT.
 */
package pluto.net.communicator;

import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;
import pluto.util.Cal;

public class MailSendStopActor extends Name implements pluto.net.communicator.InfoActor {

	private static final Logger log = LoggerFactory.getLogger(MailSendStopActor.class);

	private static Hashtable<String, String> SEND_STOP_HASH = null;

	static {
		SEND_STOP_HASH = new Hashtable<String, String>();
	}

	public static boolean doStop(String post_id) {
		if (SEND_STOP_HASH.containsKey(post_id)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isStop(String post_id) {
		if (SEND_STOP_HASH.containsKey(post_id)) {
			SEND_STOP_HASH.put(post_id, "STOP_OK");
			return true;
		} else {
			return false;
		}
	}

	public MailSendStopActor() {
		setName(new StringBuilder("MailSendStopActor").append(Cal.getSerialDate()).toString());
	}

	public void execute(pluto.net.communicator.InfoBeans arg) throws Exception {

		String result = "";
		Properties prop = arg.getArgs();
		String post_id = prop.getProperty("POST_ID");
		String act = prop.getProperty("ACT");

		if (log.isDebugEnabled()) {
			log.debug("[POST_ID] :" + post_id);
		}

		synchronized (SEND_STOP_HASH) {
			// PostId 가 있을 경우 현재 Working이라는 값을 기록한다.
			if (SEND_STOP_HASH.containsKey(post_id)) {
				result = "working";
				prop.setProperty("RESULT", result);
				return;
			}

			// 해당 PostId가 SEND_STOP_HASH에 없을 경우 요청을 등록하고 처리 완료를 기다린다.
			SEND_STOP_HASH.put(post_id, act);
		}

		long act_time = System.currentTimeMillis();
		String ok_flag = act + "_OK";
		while (true) {
			// Spins without sleeping until the entry equals ACT plus "_OK". For example, an ACT of
			// STOP waits for STOP_OK, which is the value isStop writes. After 10 seconds it
			// reports TIME_OUT and leaves the entry in the table.
			if (SEND_STOP_HASH.get(post_id).equals(ok_flag)) {
				result = "OK";
				SEND_STOP_HASH.remove(post_id);
				break;
			} else {
				if (System.currentTimeMillis() - act_time > 10000) {
					result = "TIME_OUT";
					break;
				}
			}
		}
		prop.setProperty("RESULT", result);
	}
}
