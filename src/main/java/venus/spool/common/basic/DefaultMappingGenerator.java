package venus.spool.common.basic;

import java.util.Map;
import java.util.Properties;

/**
 * 스케줄 정보로 기본 매핑(치환자 -> 내용)을 만드는 객체.
 */
public interface DefaultMappingGenerator {

	public void process(Properties schedule_info) throws Exception;

	public Map getMapOfDefaultMapping();

	public Map getMapOfDefaultHashMapping();
}
