/*
 * Connection source where get() takes a connection from DBCPConnection.getInstance() and starts it
 * with execute(), while get(info) starts a basic instance with the given connection details. Both
 * label the connection with the database and the calling thread's name.
 */
package pluto.common.db;

import java.util.Properties;

import pluto.db.ConnectInfo;
import pluto.db.ConnectionPoolImpl;
import pluto.db.eMsConnection;

public class DBCPConnectionPool implements ConnectionPoolImpl
{
	/**
	 * Properties are ignored; there is nothing to configure.
	 */
	public void inner_init ( Properties prop ) throws Exception
	{
	}

	public eMsConnection get () throws Exception
	{
		eMsConnection returnValue = null;
		returnValue = DBCPConnection.getInstance ();
		returnValue.execute ();
		returnValue.setName ( "Connection[ems:" + Thread.currentThread ().getName () + "]" );
		return ( returnValue );
	}

	public eMsConnection get ( ConnectInfo info ) throws Exception
	{
		eMsConnection returnValue = null;
		returnValue = DBCPConnection.getBasicInstance ();
		returnValue.execute ( info );
		// A DB_NAME of orders on thread worker-1 gives the name Connection[orders:worker-1].
		returnValue.setName ( "Connection[" + info.getDB_NAME () + ":" + Thread.currentThread ().getName () + "]" );
		return ( returnValue );
	}
}
