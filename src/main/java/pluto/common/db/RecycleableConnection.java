/*
 * Non-pooled connection that can be returned to a RecycleBin. recycle() cleans it, revalidates it
 * with ensureOpen() and hands it back to the bin, or destroys it there if revalidation throws.
 * destroy() and setEnd() remove it for good.
 */
package pluto.common.db;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.util.recycle.RecycleBin;
import pluto.util.recycle.Recycleable;

public class RecycleableConnection extends NotPooledConnection implements Recycleable
{
    private static final Logger log = LoggerFactory.getLogger(RecycleableConnection.class );

    public RecycleableConnection ()
    {
        super ();
    }

    public static void init ( Object tmp ) throws Exception
    {
    }

    @Override
	public boolean expire () {
		return false;
	}

	/**
	 * Dereferenced by recycle, destroy and log, so it must be set before any of them run.
	 */
	protected RecycleBin __BIN__ = null;

    public void setRecycleBin ( RecycleBin bin )
    {
        __BIN__ = bin;
    }

    public synchronized void destroy ()
    {
        if ( log.isDebugEnabled () )
            log.debug ( "INTO DESTROY" );
        lock = null;
        super.recycle ();
        __BIN__.destroy ( this );
    }

	@Override
	public synchronized void recycle () {
		if ( log.isDebugEnabled () )
			log.debug ( "INTO RECYCLE" );
		// Cleanup errors are ignored so that revalidation still happens.
		try {
			clean();
		} catch (Exception ex) {
		}
		try {
			ensureOpen ();
		} catch (Exception ex) {
			__BIN__.destroy ( this );
			return;
		}
		if ( CONNECTION_MONITOR_PRESENT ) {
			releaseIdleMonitor ();
		}
		__BIN__.recycle ( this );
	}

    @Override
	public void setEnd () {
		clean();
		destroy();
	}

    /**
     * Routes the log messages from ensureOpen to the bin, prefixed with the connection name.
     */
    protected void log ( String log )
    {
        __BIN__.log ( getName () + ":" + log );
    }
}
