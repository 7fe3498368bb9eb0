package pluto.log;

import org.slf4j.Logger;

/**
 * Shared body of the line loggers: one line goes to the LogChannel registered under the
 * logger's channel id, or to the logger's slf4j log when no such channel is registered.
 */
final class LineLogger {

	private LineLogger() {
	}

	static void put(String channelId, Logger log, String line) {
		LogChannel channel = LogChannelContainer.get(channelId);
		if (channel == null) {
			log.info(line);
			return;
		}
		try {
			channel.write(line);
		} catch (Exception e) {
			log.error(channelId + " write error: " + line, e);
		}
	}
}
