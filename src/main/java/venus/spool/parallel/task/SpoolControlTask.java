package venus.spool.parallel.task;

import java.util.Properties;

import venus.spool.common.basic.SpoolInfo;

/**
 * 병렬(여러 발송 서버) 발송을 아는 스풀 태스크. 구현은 venus.spool.common.task.SpoolControlTask 의
 * 하위 클래스(AbstractDbSpoolTask)이며, 발송 태스크는 이 타입으로 스풀 작업을 돌린다.
 */
public interface SpoolControlTask {

	public void setTaskProperty(Properties prop);

	/** 병렬 발송 여부와 서버명 목록(쉼표로 구분). */
	public void setParallelInfo(boolean parallel, String servers);

	public void internal_execute();

	public SpoolInfo getSpoolInfo();
}
