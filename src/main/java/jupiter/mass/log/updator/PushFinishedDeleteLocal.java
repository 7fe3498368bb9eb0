/*
 * Deletes sent push logs through a pooled connection, setting both the delete query and the
 * post-id selection query for the parent.
 */
package jupiter.mass.log.updator;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;

public class PushFinishedDeleteLocal extends PushFinishedDelete {

	public PushFinishedDeleteLocal() {
		super("PushFinishedDeleteLocal", "PushFinishedDeleteLocal" + System.currentTimeMillis());
		this.DELETE_PUSH_SENDED_LOG = SqlManager.getQuery("MASS_UPDATE", "DELETE_PUSH_SENDED_LOG");
		this.SELECT_PUSH_SENDED_LOG_POST_ID = SqlManager.getQuery("MASS_UPDATE", "QUERY_DELETE_PUSH_POST_ID_QUERY");
	}

	@Override
	public eMsConnection getConnection() throws Exception {
		return ConnectionPool.getConnection();
	}

	@Override
	public void close(eMsConnection conn) {
		// The connection came from ConnectionPool, so it is recycled back to the pool instead of
		// closed.
		conn.recycle();
	}
}
