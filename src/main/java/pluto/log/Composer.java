/*
 * Abstract log-record builder that stores its fields as string properties, with a static choice of
 * factory for obtaining concrete instances. A default factory is created by reflection when the
 * class loads, and init or setComposerFactory can install another. getComposerInstance() prefers
 * the installed factory. Subclasses supply the full, success and fail text and a lock object.
 */
package pluto.log;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Composer extends Properties implements Log {
	private static final Logger log = LoggerFactory.getLogger(Composer.class);	

	private static ComposerFactory __DEFAULT_COMPOSER_FACTORY__ = null;
	private static ComposerFactory __INNSER_COMPOSER_FACTORY__ = null;
	
	static {
		try {
			__DEFAULT_COMPOSER_FACTORY__ = (ComposerFactory )Class.forName("pluto.common.log.DefaultComposerFactory").newInstance();	
		} catch(Exception e) {
			log.error("query init error", e);	
		
			// If the default factory fails to load, the JVM ends, so getComposerInstance() always
			// has a factory to fall back on.
			System.exit(1);
		}

		__INNSER_COMPOSER_FACTORY__ = null;
	}

	public synchronized static void init(Object prop) throws Exception {
		Properties tmp = (Properties )prop;
		String class_name = tmp.getProperty("composer.factory.class");
		// The property must name a ComposerFactory class with a public no-argument constructor;
		// otherwise the exception propagates and the previous factory stays in place.
		__INNSER_COMPOSER_FACTORY__ = (ComposerFactory )Class.forName(class_name).newInstance();
	}
	
	public final synchronized static Composer getComposerInstance() {
		return getComposerInstance((__INNSER_COMPOSER_FACTORY__ == null) ? __DEFAULT_COMPOSER_FACTORY__ : __INNSER_COMPOSER_FACTORY__);
	}
	
	public final synchronized static Composer getComposerInstance(ComposerFactory factory) {
		return factory.getComposerInstance();	
	}
	
	public final synchronized static void setComposerFactory(ComposerFactory factory) {
		__INNSER_COMPOSER_FACTORY__ = factory;
	}

	public Object setProperty(String key,String value){
		// Properties rejects null values, so null is stored as the text NULL.
		return super.setProperty(key ,(value == null) ? "NULL" : value);		
	}

	public abstract void setComposingRules(Object rules) throws Exception;
	
	public abstract String generate_full();
	
	public abstract String generate_success(); 

	public abstract String generate_fail();

	public abstract Object getLock();
}
