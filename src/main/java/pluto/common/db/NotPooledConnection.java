/*
 * Connection that keeps its single JDBC connection usable by checking it before use and
 * reconnecting through DriverManager when needed. ensureOpen() probes the current connection and
 * reruns the configured init query. If the connection is null or closed, or the probe throws, it
 * drops the old connection, opens a new one from CONNECT_INFO and runs the init query again.
 * expire() always reports false.
 */
package pluto.common.db;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsConnection;
import pluto.util.StringConvertUtil;

public class NotPooledConnection extends eMsConnection
{
    private static final Logger log = LoggerFactory.getLogger(NotPooledConnection.class );

    public static void init ( Object tmp ) throws Exception
    {
    }

    public NotPooledConnection ()
    {
    }
    
    /**
     * Synchronized so that two threads on this object do not both rebuild conn. Only a failing
     * DriverManager.getConnection escapes as SQLException; errors from the probe and the init
     * query are logged.
     */
    public synchronized void ensureOpen () throws SQLException
    {
    	Statement stmt = null;
    	if ( log.isDebugEnabled () )
    		log("check ensureOpen");
    	try
    	{
	    	if ( log.isDebugEnabled () )
	    		log( "NotPooledConnection ensureOpen #1 CHECK CONNECTION" );
	    	if ( conn != null && !conn.isClosed () ) 
	    	{
	    		if ( log.isDebugEnabled () )
	    			log( "NotPooledConnection ensureOpen #2 NOT CLOSE" );
	    		stmt = conn.createStatement ();
	    		if ( log.isDebugEnabled () )
	    			log( "NotPooledConnection ensureOpen #2-1 CREATE STATEMENT OK" );
	    		// The init query doubles as the liveness check: if it throws, control falls
	    		// through to the reconnect below instead of returning.
	    		if ( CONNECT_INFO.getDB_INIT_QUERY () != null )
	    		{
		    		if ( log.isDebugEnabled () )
		    			log( "NotPooledConnection ensureOpen #2-3 EXEC SQL:" + CONNECT_INFO.getDB_INIT_QUERY () );
		    		stmt.execute ( CONNECT_INFO.getDB_INIT_QUERY () );
		    		if ( log.isDebugEnabled () )
		    			log( "NotPooledConnection ensureOpen #2-4 EXEC SQL:" + CONNECT_INFO.getDB_INIT_QUERY () + " =>OK" );
	    		}
	    		// Healthy connection, so the rebuild is skipped; the finally still closes the
	    		// probe statement.
	    		return;
	    	}
	    	else
	    	{
	    		if ( log.isDebugEnabled () )
	    			log("Already Closed...");
	    		if ( log.isDebugEnabled () )
	    			log( "NotPooledConnection ensureOpen #3 CLOSE continue" );
	    	}
    	}
    	catch ( Exception e )
    	{
    		log(StringConvertUtil.exToString ( e ));
    	}
    	finally 
    	{
    		try
    		{
    	    	if ( stmt != null ) 
    	    	{
    	    		stmt.close ();
    	    	}
    		} catch ( Throwable e )
    		{
    			log.error ( e.getMessage () );
    		}
    	}
    	if ( log.isDebugEnabled () )
    		log( "NotPooledConnection ensureOpen #4 CREATE NEW CONNECTION" );
    	// Inherited release and statement cleanup run before the old connection is dropped; errors
    	// from closing it are ignored because it is being replaced.
    	releaseConnection ();
    	cleanRecycleStatements ();
    	try
    	{
    		if ( conn != null )
    		{
    			conn.close ();
    		}
    	}
    	catch ( Throwable ex )
    	{
    	}
    	if ( log.isDebugEnabled () )
    		log( "NotPooledConnection ensureOpen #4-1 ENSURE CON CLOSE OK" );
    	// A null user id means the URL is used on its own; otherwise the user id and password are
    	// passed separately.
    	if ( CONNECT_INFO.getDB_UID () == null )
    		conn = DriverManager.getConnection ( CONNECT_INFO.getDB_URL () );
    	else
    		conn = DriverManager.getConnection ( CONNECT_INFO.getDB_URL (), CONNECT_INFO.getDB_UID (), CONNECT_INFO.getDB_PASS () );
    	if ( log.isDebugEnabled () )
    		log( "NotPooledConnection ensureOpen #4-2 CREAT CONN OK" );
    	try
    	{
    		stmt = conn.createStatement ();
    		if ( CONNECT_INFO.getDB_INIT_QUERY () != null )
    		{
	    		if ( log.isDebugEnabled () )
	    			log( "EXEC INIT QUERY:" + CONNECT_INFO.getDB_INIT_QUERY () );
	    		stmt.execute ( CONNECT_INFO.getDB_INIT_QUERY () );
    		}
    		if ( log.isDebugEnabled () )
    			log("NotPooledConnection ensureOpen #4-3 CHECK STATEMENT OK");
    	}
    	catch ( Exception e )
    	{
    		// An init-query failure on the new connection is only logged; the connection is kept
    		// and the method returns normally.
    		log.error ( getName ()+" CONNECTION CHECK QUERY EXEC ERROR",e );
    	}
    	finally
    	{
    		try
    		{
    			if ( stmt != null )
    			{
    				stmt.close ();
    			}
    		}
    		catch ( Exception ex )
    		{
    		}
    	}
    }

	@Override
	public boolean expire () {
		return false;
	}

}
