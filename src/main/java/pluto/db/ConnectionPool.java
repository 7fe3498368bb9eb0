/*
 * Static front for a single pluggable ConnectionPoolImpl, with every method synchronized on the
 * class. init casts its argument to Properties, initialises eMsConnection with it, then
 * reflectively instantiates the class named by "pool.class" (default DEFAULT_CLASS_NAME) and
 * passes it the properties.
 */
package pluto.db;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPool {

	private static final Logger log = LoggerFactory.getLogger(ConnectionPool.class);

	private static ConnectionPoolImpl innerConnectionPool = null;

	public static final String DEFAULT_CLASS_NAME = "pluto.common.db.DirectConnectionPool";

	protected ConnectionPool(){
		log.isDebugEnabled();
	}

	public static synchronized void init(Object tmp) throws Exception {

		Properties prop = (Properties)tmp;
		eMsConnection.init(tmp);

		String class_name = prop.getProperty( "pool.class" , DEFAULT_CLASS_NAME );
		innerConnectionPool = (ConnectionPoolImpl)Class.forName( class_name ).newInstance();
		innerConnectionPool.inner_init(prop);
	}

	/**
	 * Relies on init having run; unlike the ConnectInfo overload, it does not create a default
	 * pool.
	 */
	public static synchronized eMsConnection getConnection() throws Exception {
		return innerConnectionPool.get();
	}

	public static synchronized eMsConnection getConnection(ConnectInfo info) throws Exception {

		if ( innerConnectionPool == null ){
			// Created lazily without inner_init or eMsConnection.init, so only the ConnectInfo
			// passed in configures the connection.
			innerConnectionPool = (ConnectionPoolImpl)Class.forName( DEFAULT_CLASS_NAME ).newInstance();
		}
		return innerConnectionPool.get(info);
	}
}
