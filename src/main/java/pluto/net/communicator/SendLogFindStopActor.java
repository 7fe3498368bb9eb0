/*
 * Asks a running SendLogFindActor to stop by adding the THREAD_NAME request value to the shared
 * stop list, which the search checks between output lines and scripts. The RESULT text only
 * confirms the request was queued.
 */
package pluto.net.communicator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;
import pluto.util.Cal;

public class SendLogFindStopActor extends Name implements InfoActor{

	private static final Logger log = LoggerFactory.getLogger(SendLogFindStopActor.class);

	public SendLogFindStopActor(){
		super.setName("SendLogFindStopActor" + Cal.getSerialDate());
	}

	@Override
	public void execute(InfoBeans arg) throws Exception {
		log.info("[execute SendLogFindStopActor]...[start]");

		Properties prop = arg.getArgs();
		String thread_name = prop.getProperty("THREAD_NAME");
		// Synchronizes on the same list object as SendLogFindActor so the add does not race its
		// checks and removals.
		synchronized (SendLogFindActor.stop_list) {
			SendLogFindActor.stop_list.add(thread_name);
		}
		prop.setProperty("RESULT","[thread stop]"+thread_name);
		log.info("[execute SendLogFindStopActor]...[end]");
	}

}
