/*
 * Connection source that takes an eMsConnection from eMsConnection.getBasicInstance() on each get
 * call. get() runs execute() with no details and get(info) runs it with the given ones. Each
 * connection is then named after its database and the current thread.
 */
package pluto.common.db;

import java.util.Properties;

import pluto.db.ConnectInfo;
import pluto.db.ConnectionPoolImpl;
import pluto.db.eMsConnection;

public class DirectConnectionPool implements ConnectionPoolImpl
{
	public DirectConnectionPool ()
	{
	}

	@Override
	public void inner_init(Properties prop) throws Exception {
		
	}

	public eMsConnection get () throws Exception
	{
		eMsConnection returnValue = null;
		returnValue = eMsConnection.getBasicInstance ();
		returnValue.execute ();
		// On thread main this gives the name Connection[ems:main].
		returnValue.setName ( "Connection[ems:" + Thread.currentThread ().getName () + "]" );
		return ( returnValue );
	}

	public eMsConnection get ( ConnectInfo info ) throws Exception
	{
		eMsConnection returnValue = null;
		returnValue = eMsConnection.getBasicInstance ();
		returnValue.execute ( info );
		returnValue.setName ( "Connection[" + info.getDB_NAME () + ":" + Thread.currentThread ().getName () + "]" );
		return ( returnValue );
	}
}
