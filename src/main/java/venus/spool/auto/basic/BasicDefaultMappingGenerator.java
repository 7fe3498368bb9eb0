package venus.spool.auto.basic;

import java.util.Properties;

import venus.spool.mass.basic.MassBasicDefaultMappingGenerator;

/**
 * 자동발송 기본 매핑 생성기.
 * 대량발송의 기본 매핑 생성기와 같은 일(AREA_ID 의 key/value 기본 매핑)을 하며 이름만 자동발송용으로 둔다.
 */
public class BasicDefaultMappingGenerator extends MassBasicDefaultMappingGenerator {

	protected void inner_init(Properties prop) throws Exception {
		SCHEDULE_INFO = prop;

		setName(String.valueOf(SCHEDULE_INFO.getProperty("POST_ID")) + "_BasicDefaultMappingGenerator");
	}
}
