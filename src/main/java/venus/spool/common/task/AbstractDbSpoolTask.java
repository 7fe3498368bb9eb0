/*
 * Reads a target list from the database and writes each row into spool files through the inherited
 * spool writer. execute_initiate borrows a pooled connection and creates a query buffer.
 * execute_ListLoad runs after it, and release_Resource hands the connection back, so a load needs
 * initiate to have run first. Subclasses supply the SQL templates in the protected query fields,
 * and each template is filled from a Properties map before it is executed. In a marketing-linked
 * campaign, rows whose MKT_FLAG is N are not spooled. They are collected instead, then marked in
 * the list table and counted in the schedule.
 */
package venus.spool.common.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.util.StringConvertUtil;

public abstract class AbstractDbSpoolTask extends SpoolControlTask {

    private static final Logger log = LoggerFactory.getLogger(AbstractDbSpoolTask.class);

    /**
     * 대상 리스트 테이블, DB 연결, 쿼리 작성용 버퍼와 실행 쿼리들.
     * 쿼리 변수들은 하위 클래스에서 설정한다.
     */
    protected String		LIST_TABLE							= null;
    /**
     * Taken from ConnectionPool in execute_initiate and recycled in release_Resource; every
     * statement in execute_ListLoad is created from it.
     */
    protected eMsConnection	EMS_CONNECTION						= null;
    /**
     * Shared scratch buffer for every query string; each use starts with setLength(0), and
     * release_Resource sets it to null, so execute_ListLoad needs execute_initiate to have run
     * again after a release.
     */
    protected StringBuffer	TMP_STRING_BUFFER					= null;
    protected String		SELECT_TARGET_LIST_QUERY			= null;
    protected String		SELECT_DIVIDE_TARGET_LIST_QUERY		= null;
    protected String		UPDATE_MKT_N_FILTER					= null;
    protected String		UPDATE_SCHD_FILTERED_TARGET			= null;
    /**
     * Optional per-row update; when null, rows are spooled without it, and when set, a row whose
     * update touches no row is skipped.
     */
    protected String		UPDATE_TARGET_LIST_QUERY			= null;
    protected String		instance_QUERY_TARGET_TABLE_INFO	= null;

    public AbstractDbSpoolTask() throws Exception
    {
        super(TYPE_TRANSACTION, DEFAULT_EXECUTE_INTERVAL);
    }

    public AbstractDbSpoolTask(short type)
            throws Exception
    {
        super(type, DEFAULT_EXECUTE_INTERVAL);
    }

    public AbstractDbSpoolTask(short type, long interval)
            throws Exception
    {
        super(type, interval);
    }

    /**
     * 쓰레드가 시작될 때 호출되며 커넥션 풀에서 받아온 DB Connection 을 할당한다.
     *
     * @see pluto.schedule.Task#execute_initiate()
     */
    @Override
    public void execute_initiate()
            throws Exception
    {
        // The parent setup runs before the connection is borrowed, so a failure there propagates
        // with EMS_CONNECTION still unset.
        super.execute_initiate();

        // STEP 1. 커넥션 풀에서 Connection 받아옴
        if (log.isDebugEnabled())
            log.debug(" Request Connection");
        EMS_CONNECTION = ConnectionPool.getConnection();
        if (log.isDebugEnabled())
            log.debug(new StringBuilder(" Get-Connetion ").append(EMS_CONNECTION.getName())
                    .toString());

        // STEP 2. StringBuffer 생성
        TMP_STRING_BUFFER = new StringBuffer(1024);
    }

    /**
     * 에러 로그 찍는 역할.
     *
     * @param th
     */
    @Override
    public void execute_initiateError(Throwable th)
    {
        log.error(getName(), th);
    }

    /**
     * eMsConnection 객체를 recycle한다.
     *
     * @see pluto.schedule.Task#release_Resource()
     */
    @Override
    public void release_Resource()
    {
        // Only the connection and buffer are released here; the superclass version, which closes
        // the spooler, is not called, so the spool file is closed by makeSpoolFile's finally block
        // instead.
        if (EMS_CONNECTION != null)
            EMS_CONNECTION.recycle();
        TMP_STRING_BUFFER = null;
    }

    /**
     * 대상 리스트를 조회하여 스풀 파일에 기록하고, 마케팅 수신 거부로 걸러진 대상자를 업데이트한다.
     *
     * @param TARGET_PROPERTIES
     * @throws Exception
     */
    @Override
    protected void execute_ListLoad(Properties TARGET_PROPERTIES) throws Exception
    {
        log.info(new StringBuilder("spool make start [postId:{}").append(
                TARGET_PROPERTIES.getProperty("POST_ID")).append("]").toString());

        // STEP 2. 일부 변수 선언
        eMsStatement selectStatement = null;
        eMsStatement updateStatement = null;
        eMsResultSet rs = null;

        Exception ex = null;
        eMsPreparedStatement PS_SELECT_SEND_LIMIT_VALUE = null;
        eMsPreparedStatement PS_UPDATE_SEND_RESULT = null;
        eMsPreparedStatement PS_INSERT_SEND_LIMIT_VALUE = null;
        eMsPreparedStatement PS_UPDATE_SEND_LIMIT_VALUE = null;
        try {
            // STEP 3. select 를 위한 eMsStatement
            selectStatement = EMS_CONNECTION.createStatement();
            // STEP 4. update 를 위한 eMsStatement
            updateStatement = EMS_CONNECTION.createStatement();

            // STEP 5. 분할 건수(DIVIDE_CNT), -1 이거나 분할 발송을 사용하지 않으면 SPOOL_LIMIT 사용
            int spoolLimit = Integer.parseInt(TARGET_PROPERTIES.getProperty("DIVIDE_CNT", "-1"));
            // DIVIDE_CNT only counts when dividing is switched on: DIVIDE_CNT=5000 with
            // DIVIDE_SEND_USE_YN=Y keeps 5000, while a missing count (-1) or the default N falls
            // back to SPOOL_LIMIT. A flag other than Y or N keeps the count but still selects with
            // the undivided query, and a non-numeric count throws and is rethrown after cleanup.
            if (spoolLimit == -1
                    || "N".equals(TARGET_PROPERTIES.getProperty("DIVIDE_SEND_USE_YN", "N")))
                spoolLimit = SPOOL_LIMIT;

            // STEP 6. select 쿼리 작성
            TMP_STRING_BUFFER.setLength(0);
            if ("Y".equals(TARGET_PROPERTIES.getProperty("DIVIDE_SEND_USE_YN", "N"))) {
                // STEP 6-1. 분할 발송 사용
                String pkIndexName = new StringBuilder("PK_").append(
                        TARGET_PROPERTIES.getProperty("LIST_TABLE").substring(4)).toString();
                // The index name drops the first four characters of the list table name, so
                // ABCDLIST becomes PK_LIST; a name shorter than four characters throws here.
                TARGET_PROPERTIES.setProperty("PK_INDEX", pkIndexName);
                // Only the divided query sees SPOOL_LIMIT, the per-file row count, among its
                // template values.
                TARGET_PROPERTIES.setProperty("SPOOL_LIMIT", String.valueOf(spoolLimit));
                // The template's ${...} placeholders are filled from TARGET_PROPERTIES into the
                // buffer, so PK_INDEX and SPOOL_LIMIT have to be set before this call.
                StringConvertUtil.ConvertString(TMP_STRING_BUFFER,
                        SELECT_DIVIDE_TARGET_LIST_QUERY, TARGET_PROPERTIES, "${", "}", true,
                        false);
            } else {
                // STEP 6-2. 분할 발송 사용안함
                String pkIndexName = new StringBuilder("PK_").append(
                        TARGET_PROPERTIES.getProperty("LIST_TABLE").substring(4)).toString();
                TARGET_PROPERTIES.setProperty("PK_INDEX", pkIndexName);
                StringConvertUtil.ConvertString(TMP_STRING_BUFFER, SELECT_TARGET_LIST_QUERY,
                        TARGET_PROPERTIES, "${", "}", true, false);
            }
            log.info("SELECT_TARGET_LIST_QUERY : {} ", TMP_STRING_BUFFER.toString());
            // STEP 10. 타겟 리스트 select 쿼리 수행.
            rs = selectStatement.executeQuery(TMP_STRING_BUFFER.toString());

            // One map reused for all rows: it is cleared and refilled per row, so after the loop
            // it holds the last row that reached putToMap.
            Properties TARGET_INFO = new Properties();

            boolean isCamp = false;
            isCamp = "Y".equalsIgnoreCase(TARGET_PROPERTIES.getProperty("CAMP_YN", "N"));
            List<String> filteredMemberId = new ArrayList<String>();
            // STEP 12. 쿼리 수행결과 대상인원수 만큼 loop
            while (rs.next()) {
                // A row is filtered only when all three hold: CAMP_YN is Y, the row's MKT_FLAG is
                // N and the task's MKT_YN is Y, each compared without case. Filtered rows skip the
                // update, the counters and the spool.
                if (isCamp && "N".equalsIgnoreCase(rs.getString("MKT_FLAG"))
                        && "Y".equalsIgnoreCase(TARGET_PROPERTIES.getProperty("MKT_YN"))) {
                    // 마케팅 연동 캠페인의 마케팅 수신 거부자 filter
                    filteredMemberId.add(rs.getString("TMS_M_ID"));
                    continue;
                }

                // STEP 12-1. rs => TARGET_INFO
                TARGET_INFO.clear();
                rs.putToMap(TARGET_INFO, APPEND_TOTAL_SPOOL);

                // STEP 12-2. UPDATE_TARGET_LIST_QUERY 가 있으면 대상 행 업데이트, 실패 시 건너뜀
                if (UPDATE_TARGET_LIST_QUERY != null) {
                    TMP_STRING_BUFFER.setLength(0);
                    // This template is filled from the row's own columns, not from the task
                    // properties.
                    StringConvertUtil.ConvertString(TMP_STRING_BUFFER, UPDATE_TARGET_LIST_QUERY,
                            TARGET_INFO, "${", "}", true, false);

                    // A row the update did not touch is neither spooled nor counted, but it has
                    // already overwritten TARGET_INFO.
                    if (updateStatement.executeUpdate(TMP_STRING_BUFFER.toString()) < 1) {
                        log.error("list update fail");
                        continue;
                    }
                }

                // STEP 12-3. spoolLimit 를 넘으면 다음 스풀 파일로 전환
                addSpoolCount++;
                // The post-increment compares the old count, so with spoolLimit 2 and a count
                // starting at 0, rows 1 to 3 go to the current file and row 4 triggers the switch;
                // the reset leaves 0 after row 4 is written, so the next switch comes at row 8.
                // The count is a field and is not reset when this method starts.
                if (SPOOL_ATTACH_COUNT++ > spoolLimit) {
                    SPOOL_ATTACH_COUNT = 0;
                    // openNextSpooler closes and registers the current file before opening the
                    // numbered next one.
                    String nextSpoolFileName = openNextSpooler();
                    log.debug("SWITCH SPOOL {}", nextSpoolFileName);
                }

                // STEP 12-4. spool
                addSpool(TARGET_INFO);
                // Marks the current file as holding data, which closeSpooler and makeSpoolFile
                // check to register the file rather than delete it.
                LIST_APPEND_FLAG = true;

            }

            if (TARGET_INFO != null) {
                // TARGET_INFO is never null here; if no row reached putToMap the map is empty and
                // the default 0 is used. The id may come from a row whose update failed, since
                // that row was already copied in.
                lastSpoolMemberId = TARGET_INFO.getProperty("TMS_M_ID", "0");
            }
            log.info(new StringBuilder("make spool end [lastMemberId:").append(lastSpoolMemberId)
                    .append(", addSpoolCount:").append(addSpoolCount).append("]").toString());
            // STEP 13. 마케팅 수신 거부로 걸러진 대상자를 타겟 리스트에서 업데이트
            if (!filteredMemberId.isEmpty()) {
                Properties UPDATE_INFO = new Properties();
                // These use the LIST_TABLE and POST_ID fields of this task, not the entries in
                // TARGET_PROPERTIES.
                UPDATE_INFO.setProperty("LIST_TABLE", LIST_TABLE);
                UPDATE_INFO.setProperty("POST_ID", POST_ID);

                for (String memberId : filteredMemberId) {
                    UPDATE_INFO.setProperty("MEMBER_ID", memberId);
                    TMP_STRING_BUFFER.setLength(0);
                    StringConvertUtil.ConvertString(TMP_STRING_BUFFER, UPDATE_MKT_N_FILTER,
                            UPDATE_INFO, "${", "}", true, false);

                    // A failed per-member update is only logged; the loop continues and the count
                    // below still includes that member.
                    if (updateStatement.executeUpdate(TMP_STRING_BUFFER.toString()) < 1) {
                        log.error(
                                new StringBuilder("MKT_FLAG Y=>N Changed Target User Filter Update Fail / MemberId : ")
                                        .append(memberId).toString());
                    }
                }

                // STEP 13-2. 걸러진 건수를 스케줄 정보에 업데이트
                UPDATE_INFO.setProperty("FILTER_CNT", "" + filteredMemberId.size());
                // UPDATE_INFO still holds the last MEMBER_ID here; FILTER_CNT is the number of
                // collected ids, so three filtered rows give 3.
                TMP_STRING_BUFFER.setLength(0);
                StringConvertUtil.ConvertString(TMP_STRING_BUFFER,
                        UPDATE_SCHD_FILTERED_TARGET, UPDATE_INFO, "${", "}", true, false);

                if (updateStatement.executeUpdate(TMP_STRING_BUFFER.toString()) < 1) {
                    log.error(new StringBuilder("CAMP SCHD FILTER CNT UPDATE FAIL / FILTER_CNT :  ")
                            .append(filteredMemberId.size()).toString());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.info(e.toString());
            // Any failure is kept and rethrown only after the finally block has released the
            // result set and statements.
            ex = e;
        } finally {

            log.info(new StringBuilder("spool make end [postId:{}").append(
                    TARGET_PROPERTIES.getProperty("POST_ID")).append("]").toString());
            try {
                // rs is still null when the failure came before executeQuery; the resulting
                // exception is swallowed here.
                rs.close();
            } catch (Exception sqle) {
            }

            if (PS_SELECT_SEND_LIMIT_VALUE != null) {
                PS_SELECT_SEND_LIMIT_VALUE.close();
                PS_SELECT_SEND_LIMIT_VALUE = null;
            }

            if (PS_UPDATE_SEND_RESULT != null) {
                PS_UPDATE_SEND_RESULT.close();
                PS_UPDATE_SEND_RESULT = null;
            }

            if (PS_INSERT_SEND_LIMIT_VALUE != null) {
                PS_INSERT_SEND_LIMIT_VALUE.close();
                PS_INSERT_SEND_LIMIT_VALUE = null;
            }

            if (PS_UPDATE_SEND_LIMIT_VALUE != null) {
                PS_UPDATE_SEND_LIMIT_VALUE.close();
                PS_UPDATE_SEND_LIMIT_VALUE = null;
            }

            // Statements go back to the connection for reuse; the connection itself stays with the
            // task until release_Resource.
            EMS_CONNECTION.recycleStatement(updateStatement);
            EMS_CONNECTION.recycleStatement(selectStatement);

            if (ex != null) {
                throw ex;
            }
        }
    }

}
