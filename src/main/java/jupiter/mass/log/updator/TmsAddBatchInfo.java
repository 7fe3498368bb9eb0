package jupiter.mass.log.updator;

import lombok.Data;

import pluto.db.eMsConnection;

/**
 * DefaultAddBatch 한 번의 입력(연결, insert 쿼리, 원본 반복자, 커밋 단위)과 결과(성공/실패 건수, 오류 정보).
 */
@Data
public class TmsAddBatchInfo {

	private eMsConnection connection;

	private String query;

	private AddBatchIterator addBatchIterator;

	private int commitCount = 1000;

	/** true 이면 배치 후 연결을 닫는다. */
	private boolean finallyConnectionClose = false;

	private String errorInfo;

	private int failCount;

	private int successCount;
}
