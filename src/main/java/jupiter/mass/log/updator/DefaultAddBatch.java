package jupiter.mass.log.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

public class DefaultAddBatch implements AddBatch<TmsAddBatchInfo> {
	private static final Logger log = LoggerFactory.getLogger(DefaultAddBatch.class);

	public DefaultAddBatch() {
	}

	/**
	 * 반복자의 데이터를 배치로 인서트하고 성공/실패 건수를 기록한다.
	 */
	@Override
	public void execute(TmsAddBatchInfo bat) throws Exception {
		eMsPreparedStatement ps = null;
		eMsConnection conn = null;
		AddBatchIterator rs = null;
		int count = 0;
		int failCount = 0;
		int insertedCount = 0;
		try {
			conn = bat.getConnection();
			conn.setAutoCommit(false);
			ps = bat.getConnection().prepareStatement(bat.getQuery(), "${", "}");
			rs = bat.getAddBatchIterator();
			while (rs.next()) {
				Properties data = new Properties();
				try {
					rs.putData(data);
					ps.addBatch(data);
					// count starts at 0, so the first row is executed as a batch of one. After
					// that, a batch runs every getCommitCount() rows, for example at rows 0, 100
					// and 200 for a count of 100. This only executes the batch; the single commit
					// happens after the loop.
					if (count % bat.getCommitCount() == 0) {
						int[] updatedRows = ps.executeBatch();
						insertedCount += batchResultCountValidation(updatedRows);
					}
				} catch (Exception e) {
					log.error("PushCampUpdator pushSendLogToTmsRepository", e);
					bat.setErrorInfo(new StringBuilder("count[").append(count).append("] info[").append(data.toString()).append("]").toString());
					e.printStackTrace();
				}
				count++;
			}
			int[] updatedRows = ps.executeBatch();
			insertedCount += batchResultCountValidation(updatedRows);
			// failCount is rows read minus rows reported as affected. SUCCESS_NO_INFO counts as
			// one row.
			failCount = count - insertedCount;
			conn.commit();
			conn.setAutoCommit(true);
		} catch (Exception e) {
			// Reaching here rolls back the transaction and restores autocommit. No row was
			// committed, so every row read counts as failed.
			bat.setErrorInfo(new StringBuilder("count[").append(count).append("] info[").append(e.toString()).append("]").toString());
			try {
				if (conn != null) {
					conn.rollback();
					conn.setAutoCommit(true);
				}
			} catch (Exception re) {
			}
			insertedCount = 0;
			failCount = count;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (ps != null)
					ps.close();
			} catch (Exception e) {
			}
		}
		bat.setFailCount(failCount);
		bat.setSuccessCount(insertedCount);
		// The connection is closed only when the batch info asks for it. Otherwise the caller
		// still owns it.
		if (bat.isFinallyConnectionClose() && conn != null) {
			conn.close();
		}
	}

	/**
	 * 데이터 insert 결과 데이터 리턴 메소드...
	 * @param arr executeBatch 결과 배열
	 * @return 반영된 건수
	 */
	private static int batchResultCountValidation(int[] arr) {
		int tmpCnt = 0;
		for (int i = 0; i < arr.length; i++) {
			/**
			 * 3. Statement.EXECUTE_FAILED
			 * Execution of SQL statement failed, but the JDBC driver continued
			 * processing the commands. If the SQL throws an exception, the
			 * driver must return an int array that contains
			 * EXECUTE_FAILED as the array element value for each of the failed
			 * command elements.
			 * 2. Statement.SUCCESS_NO_INFO
			 * SQL command executed, but the number of rows affected is unknown.
			 * The number of affected rows is not available. However, the JDBC
			 * driver must still indicate successful completion of the SQL
			 * command; otherwise, the driver throws a BatchUpdateException
			 * that includes SUCCESS_NO_INFO as the array element value for
			 * each of the failed command elements.
			 */
			if (arr[i] == -2) {
				// SUCCESS_NO_INFO (-2) counts as one row, and EXECUTE_FAILED (-3) adds nothing.
				// Other values add their reported row count.
				tmpCnt++;
			} else if (arr[i] == -3) {
				log.error(new StringBuilder("Push Result Insert Fail Position[").append(i).append("]").toString());
				continue;
			} else {
				tmpCnt += arr[i];
			}
		}
		return tmpCnt;
	}
}
