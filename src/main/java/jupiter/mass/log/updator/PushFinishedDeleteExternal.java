/*
 * Deletes sent push logs over a connection built by ExternalConnectionFactory for "push", using
 * the external variant of the delete query.
 */
package jupiter.mass.log.updator;

import pluto.config.SqlManager;
import pluto.db.eMsConnection;

public class PushFinishedDeleteExternal extends PushFinishedDelete {
	
	public PushFinishedDeleteExternal() {
		super("PushFinishedDeleteExternal", "PushFinishedDeleteExternal" + System.currentTimeMillis());
		this.DELETE_PUSH_SENDED_LOG = SqlManager.getQuery("MASS_UPDATE", "DELETE_PUSH_SENDED_LOG_EX");
	}

	@Override
	public eMsConnection getConnection() throws Exception {
		return new ExternalConnectionFactory("push").getConnection();
	}
	
	@Override
	public void close(eMsConnection conn) {
		// Closed rather than recycled, since it does not come from ConnectionPool.
		conn.close();
	}

}
