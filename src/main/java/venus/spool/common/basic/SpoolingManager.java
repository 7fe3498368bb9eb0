/*
 * Loads a spooler class and a resend class named in Properties, runs each class's static
 * init(Object) through reflection, and keeps a Spooler instance. It then starts a ScheduledMonitor
 * whose check() asks the spooler storeNext() and calls switchSpool() when that returns true.
 * registSpool forwards to the same spooler, so init must run before registSpool or any check.
 */
package venus.spool.common.basic;

import java.lang.reflect.Method;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.schedule.ScheduledMonitor;

import venus.spool.common.handler.Spooler;

/**
 * @Class Name : SpoolingManager.java
 */
public class SpoolingManager extends ScheduledMonitor
{
	private static final Logger log = LoggerFactory.getLogger(SpoolingManager.class);

	private static Spooler spooler_class = null;

	private static SpoolingManager innerManager = null;

	private SpoolingManager(int cycle) {
		super(cycle);
	}

	public synchronized static void init(Object prop) throws Exception
	{
		Properties tmp = (Properties) prop;
		Class TargetClass = null;
		Method TargetMethod = null;
		Class[] method_args = new Class[1];
		method_args[0] = Object.class;
		Object[] target_arg = new Object[1];

		// Spooler INIT
		String ClassName = tmp.getProperty("spooler.class");

		TargetClass = Class.forName(ClassName);
		// getDeclaredMethod finds only an init(Object) declared by that class itself. Invoking it
		// with a null target requires the method to be static.
		TargetMethod = TargetClass.getDeclaredMethod("init", method_args);
		target_arg[0] = prop;

		// init call
		TargetMethod.invoke(null, target_arg);

		// The instance is created after the static init has run with the same Properties.
		spooler_class = (Spooler) TargetClass.newInstance();

		// Resend INIT
		ClassName = tmp.getProperty("resend.class");

		// The resend class is only initialised; no instance of it is kept.
		TargetClass = Class.forName(ClassName);
		TargetMethod = TargetClass.getDeclaredMethod("init", method_args);
		target_arg[0] = prop;

		// init call
		TargetMethod.invoke(null, target_arg);

		int cycle_int_value;

		try
		{
			// The value is in minutes, e.g. "5" gives 300,000 ms; a missing or non-numeric value
			// makes parseInt throw, and the default is one hour.
			cycle_int_value = Integer.parseInt(tmp.getProperty("next.check.recycle")) * 60 * 1000;
		}
		catch (Exception e)
		{
			cycle_int_value = 60 * 60 * 1000; // Default 1 HOUR
		}

		if (log.isDebugEnabled())
			log.debug("CHECK INTERVAL:" + cycle_int_value);

		innerManager = new SpoolingManager(cycle_int_value);

		innerManager.start();
	}

	/**
	 * Spooler Regist
	 * 
	 * @param spool
	 * @throws Exception
	 */
	public synchronized static void registSpool(Object spool) throws Exception
	{
		// Before init the spooler is null, so the spool is logged as an error and dropped.
		if (spooler_class != null)
			spooler_class.addSpool(spool);
		else
			log.error("Spooler is not regist");
	}

	@Override
	protected void check()
	{
		try
		{
			if (log.isDebugEnabled())
				log.debug("CHECK NEXT SPOOL");

			if (spooler_class.storeNext())
			{
				if (log.isDebugEnabled())
					log.debug("BINGO~~~!!!!!");

				spooler_class.switchSpool();
			}
		}
		catch (Exception e)
		{
			// Exceptions from storeNext or switchSpool are logged here rather than propagated out
			// of check().
			log.error("SpoolingManager Spooler Check Error : ", e);
		}
	}

	public static void destroy()
	{
		innerManager.close();
	}
}
