/*
 * Initializes only by storing the schedule properties and naming itself; MSG_TYPE A and
 * MSG_TYPE_SEQ 3 give a name starting "A_3 's".
 */
package venus.spool.auto.basic;

import java.util.Properties;

public class TestDefaultMappingGenerator extends BasicDefaultMappingGenerator {
    
	protected void inner_init(Properties prop) throws Exception {
		SCHEDULE_INFO					= prop;

		setName(SCHEDULE_INFO.getProperty("MSG_TYPE") + "_" + SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ") + " 's JupiterTestDefaultMappingGenerator");
	}
}
