/*
 * Drains buffered recipient records and writes each MMS recipient as a sequence lookup, one
 * attachment row per file and then a send row, all on one pooled connection, which comes from a
 * dedicated SMS database when sms.db.use is true. work() pops and splits an entry, then handles
 * each parsed recipient in turn. It copies the sequence query's row into memberHash, and
 * setMapping adds the recipient and schedule values together with the attachment path array. The
 * attachment rows are keyed by MMS_CONTENTS_SEQ, and the send row is inserted only after at least
 * one attachment row exists. memberHash holds Object values because it carries a String[], and it
 * is cleared after each recipient so the next one fetches a fresh sequence.
 */
package jupiter.mass.actor;

import com.humuson.tms.constrants.CommonType;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public class MmsFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {

    private static final Logger log = LoggerFactory.getLogger(MmsFixedDomainSingleRcptBufferedCommunicationActor.class);

    private static final String SEND_TYPE = "SEND_TYPE";
    private static final String POST_ID = "POST_ID";
    private static final String TO_NUMBER = "TO_NUMBER";
    private static final String FROM_NUMBER = "FROM_NUMBER";
    /**
     * The value stored under this key is the String[] of attachment paths that setMapping reads
     * from the schedule.
     */
    private static final String MMS_ATTACH_FILE_LIST = "MMS_ATTACH_FILE_LIST";
    /**
     * This key is read from memberHash after the sequence row is copied in, and the attachment
     * insert binds it.
     */
    private static final String MMS_CONTENTS_SEQ = "MMS_CONTENTS_SEQ";

    private static String encYn = null;
    private static String encKey = null;
    private static String smsModuleName = null;
    private static boolean smsDbUse = false;
	public static String queryInsertMmsSend = null;
	public static String queryInsertMmsContentInfo = null;
	public static String querySelectMmsContentSeq = null;
    /**
     * Incremented on each work() call and shown only in debug logs.
     */
    private static int th_cnt = 0;
    private static ConnectInfo moduleConnectionInfo = null;

    static {
        encYn = eMsSystem.getProperty("member.info.encrypt.yn", "N");
        encKey = eMsSystem.getProperty("member.info.encrypt.key", "");
        smsModuleName = eMsSystem.getProperty("sms.module.name", "infobank");
        smsDbUse = Boolean.parseBoolean(eMsSystem.getProperty("sms.db.use", "false"));

        // All three queries come from the group named by the upper-cased module name, e.g.
        // "INFOBANK" for the default.
        queryInsertMmsSend = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_INSERT_MMS_SEND");
        queryInsertMmsContentInfo = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_INSERT_MMS_CONTENTS_INFO");
        querySelectMmsContentSeq = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_SELECT_MMS_CONTENTS_SEQ");
        
        if (smsDbUse) {
            moduleConnectionInfo = new ConnectInfo();
            moduleConnectionInfo.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
            moduleConnectionInfo.setDB_URL(eMsSystem.getProperty("sms.db.url"));
            moduleConnectionInfo.setDB_UID(eMsSystem.getProperty("sms.db.id"));
            moduleConnectionInfo.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
            moduleConnectionInfo.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));

            moduleConnectionInfo.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
            moduleConnectionInfo.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
            moduleConnectionInfo.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));
        }
	}

    private String errorMessage = null;

    /**
     * The map must hold Object values because it also carries the attachment array, not only
     * strings.
     */
    private Map<String, Object> memberHash = new Hashtable<String, Object>();

	public MmsFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {
	}

	@Override
	protected void work() throws Exception {
	    th_cnt++;
		eMsConnection emsConnection = null;
		eMsResultSet rsSeq = null;
		eMsPreparedStatement pstmtSeq = null;
		eMsPreparedStatement pstmtAttach = null;
		eMsPreparedStatement pstmt = null;
		try {
            if (smsDbUse) {
                emsConnection = ConnectionPool.getConnection(moduleConnectionInfo);
            } else {
                emsConnection = ConnectionPool.getConnection();
            }

			// The three statements are prepared once and reused for every recipient of every
			// batch.
			pstmtSeq = emsConnection.prepareStatement(querySelectMmsContentSeq, "${", "}");
			pstmtAttach = emsConnection.prepareStatement(queryInsertMmsContentInfo, "${", "}");
			pstmt = emsConnection.prepareStatement(queryInsertMmsSend, "${", "}");

			CURR_STEP = -1;//init
			while (true) {
				// An RCPT_TO that is already set is processed first; otherwise the next entry is
				// popped without blocking, and an empty buffer ends work().
				if (RCPT_TO == null)
					RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();

				if (RCPT_TO == null)
					return;

				if (log.isDebugEnabled()) {
					log("pop up:" + RCPT_TO.toString());
				}
				// An entry that fails to split is skipped, and the loop moves on to pop the next
				// one.
				if (splitRcptInfo() == null) {//split
					if (log.isDebugEnabled()) log("split fail continue");
					continue;
				}
				
                // 호출한 진입 로그
                log.debug("MMS 1TO1 - START : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());

				int i = 0;
				try {
	                // Auto-commit is off for the split batch; each recipient's attachment and send
	                // inserts are committed together once its send row is written, else rolled back.
	                emsConnection.setAutoCommit(false);
	                // 호출한 시작시간 로그 남기기
	                long time = System.currentTimeMillis(); 
                        
					while (PARSED_RCPT_INFO.size() > 0) {						
						log.debug("[cnt]: {}", i++);

						// removeFirst consumes each item before it is parsed, so the loop ends
						// even when parsing fails.
						Object NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
						if (!parseRcptInfo(NEXT_SPOOL)) {//parse                             
							if (log.isDebugEnabled()) log("parseRcptInfo fail continue");
							continue;
						}
						// connection_delay throttles each recipient by that many milliseconds, and
						// an interrupted sleep is ignored.
						if (connection_delay > 0) {
							try {
								Thread.currentThread().sleep(connection_delay);
							} catch (Exception _e) {
							}
						}
						start_process(RCPT_ARRAY);//PROCESS START LOG                                          
	
						try {
							// The sequence is fetched before setMapping so its columns are already
							// in memberHash; if no row comes back, MMS_CONTENTS_SEQ stays absent
							// and null is bound for it below.
							rsSeq = pstmtSeq.executeQuery(null);
							// MMSCONTENT SEQ 값 구해오기
							if(rsSeq.next()) {
								rsSeq.putToMap(memberHash, true);
							}
							// A null from setMapping means one of its steps threw, and it is
							// turned into an exception so the catch records the failure.
							if (setMapping(RCPT_ARRAY) == null)
								throw new Exception("ERROR MMS setMapping");
							log.debug("MMS MEMBER HASH: {}", memberHash);
							// 첨부파일 정보 INSERT
							String[] mmsAttachFileList = (String[]) memberHash.get(MMS_ATTACH_FILE_LIST);
							// An MMS_ATTACH_CNT of 0 gives an empty array, which lands in the else
							// branch and fails the recipient with a rollback.
							if(mmsAttachFileList != null && mmsAttachFileList.length >= 1) {
								Map<String, String>	mmsAttahFileMap = new HashMap<>();
								mmsAttahFileMap.put(MMS_CONTENTS_SEQ, (String) memberHash.get(MMS_CONTENTS_SEQ));
								// Files are numbered from 1 within one sequence; with two paths,
								// rows get ATTACH_FILE_SEQ "1" and "2", and the reused map
								// overwrites only those two keys each time.
								int mmsAttachFileSeq = 0;
								int insertedAttachFileCount = 0;
								for(String mmsAttachFile : mmsAttachFileList) {
									mmsAttachFileSeq++;
									mmsAttahFileMap.put("ATTACH_FILE_SEQ", String.valueOf(mmsAttachFileSeq));
									mmsAttahFileMap.put("MMS_ATTACH_FILE_NAME", mmsAttachFile);
									insertedAttachFileCount = insertedAttachFileCount + pstmtAttach.executeUpdate(mmsAttahFileMap);
								}
								// The per-file row counts are summed, e.g. two files inserting one
								// row each give 2; the send row is written only when the total is
								// above 0.
								if(insertedAttachFileCount > 0) {
									if (pstmt.executeUpdate(memberHash) > 0) {
										// Committing here makes this recipient's attachment rows
										// and send row durable together before success is logged.
										emsConnection.commit();
										success_process(RCPT_ARRAY);
									} else {
										emsConnection.rollback();
										errorMessage = "no row inserted";
										sendState.set(errorMessage, "99");
										error_process(RCPT_ARRAY);
									}
								}else {
									// If no attachment rows were inserted, the recipient is failed
									// with code "99" and no send insert is attempted.
									errorMessage = "no row inserted";
									sendState.set(errorMessage, "99");
									error_process(RCPT_ARRAY);
								}
							}else {
								log.error("ERROR MMS ATTACH FILE IS NOT EXIST. {}", memberHash);
								throw new Exception("ERROR MMS ATTACH FILE IS NOT EXIST");
							}
						}catch(Exception e) {
							errorMessage = e.toString();
							sendState.set(errorMessage, "99");
							error_process(RCPT_ARRAY);
							log.error("MMS INSERT ERROR", e);
							// The rollback runs after the failure is logged and discards whatever
							// this recipient inserted since the last commit.
							emsConnection.rollback();
						} finally {
							// Clearing also removes the sequence and the attachment array, because
							// setMapping keeps existing keys and would otherwise reuse stale ones.
							memberHash.clear();
						}
					}
	                log.debug("MMS 1TO1 - END : [th_cnt]: {} / [size]: {} / [loop_time]: {}", th_cnt, PARSED_RCPT_INFO.size(), System.currentTimeMillis() - time + "ms");

				}catch(Exception e) {
                    // A failure outside the per-recipient catch rolls back, and the finally still
                    // commits and restores auto-commit before the next buffered entry.
                    emsConnection.rollback();
                    log.error("MMS 1TO1 - ROLLBACK!!! MMS 등록 오류", e);
				} finally {      
                    if (emsConnection != null) {
                        log.debug("MMS 1TO1 - COMMIT TRUE : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());
                        emsConnection.commit();
                        emsConnection.setAutoCommit(true);
                    }				
				}
			}
		} finally {
			// Only the last result set opened is closed here, followed by the three statements and
			// then the connection.
			if (rsSeq != null)
				rsSeq.close();
			if (pstmtSeq != null)
				pstmtSeq.close();
            if (pstmtAttach != null)
                pstmtAttach.close();
			if (pstmt != null)
				pstmt.close();
			if (emsConnection != null)
				emsConnection.destroy();
		}
	}

	@Override
	public void success_process(String[] _AGENT_ARRAY_) {		
		resultLog(_AGENT_ARRAY_, "54", "10", "250 MMS Message accepted for send", LOG_LEVEL_SUCCESS);
	}

    /**
     * Builds the same parameters as the LMS variant, minus ROW_ID, plus the attachment path array.
     * It keeps any keys already present, such as the sequence columns, and returns null after
     * logging if any step throws.
     */
    public Map<String, Object> setMapping(String[] array) throws Exception {
        String sendType = null;
        String postId = null;
        String memberId = null;
        String toNumber = null;
        String content = null;
        String listTable = null;
        
        try {
            sendType = array[INDEX_OF_SEND_KIND];
            postId = array[INDEX_OF_POST_ID];
            memberId = array[INDEX_OF_MEMBER_ID];
            content = array[INDEX_OF_CONTENT];
            listTable = array[INDEX_OF_LIST_TABLE]; //list_table_name

            // When encYn is "Y", the phone number is decrypted from INDEX_OF_EMAIL_ENCRYPT,
            // without a key if encKey is empty; otherwise it is taken as-is from
            // INDEX_OF_TOKEN_ID.
            if( encYn.equals("Y")) {
                toNumber = array[INDEX_OF_EMAIL_ENCRYPT];
                if (encKey.equals(""))
                    memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber, "TELNO_ENCR"));
                else
                    memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber, "TELNO_ENCR", encKey));
            } else {
                toNumber = array[INDEX_OF_TOKEN_ID];
                memberHash.put(TO_NUMBER, toNumber);
            }
            
            memberHash.put(POST_ID, postId);
            memberHash.put("MEMBER_ID", memberId);
            memberHash.put("CONTENT", content);
            memberHash.put("LIST_TABLE", listTable);
            
            ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(postId);           
            
            Properties scheduleInfoProp = sendContentInfo.getScheduleInfo();
            String sendState = scheduleInfoProp.getProperty("SEND_STATE", "");
            // INSERT 시 필요한 추가 파라미터 설정
            if (sendState.equals("TEST") || sendState.equals("WFTEST")) {
                memberHash.put(SEND_TYPE, CommonType.TEST.getCode());
            } else if (postId.indexOf("_") > -1 || sendType.equals("AUTORESEND")) {
                memberHash.put(SEND_TYPE, CommonType.AUTO.getCode());
            } else {
                memberHash.put(SEND_TYPE, CommonType.CAMP.getCode());
            }
            
            // MMS 첨부파일 정보 가져오기
            int mmsAttachFileCount = Integer.parseInt(scheduleInfoProp.getProperty("MMS_ATTACH_CNT", "0"));
            // MMS_ATTACH_CNT "2" fills indexes 0 and 1 from MMS_ATTACH_PATH_1 and
            // MMS_ATTACH_PATH_2, and a missing path property leaves a null element. A non-numeric
            // or negative count throws, which makes setMapping return null.
            String[] mmsAttachFileList = new String[mmsAttachFileCount];
            for(int i = 1; i <= mmsAttachFileCount; i++) {
                mmsAttachFileList[i-1] = scheduleInfoProp.getProperty("MMS_ATTACH_PATH_"+i);
            }
            // The array is stored before the schedule loop, so the loop cannot replace it with a
            // string.
            memberHash.put(MMS_ATTACH_FILE_LIST, mmsAttachFileList);
            
            StringBuffer buffer = new StringBuffer(512);
            Enumeration<?> eNum = scheduleInfoProp.propertyNames();
            while (eNum.hasMoreElements()) {
                String key = eNum.nextElement().toString();
                String value = scheduleInfoProp.getProperty(key);
                buffer.setLength(0);
                // Each schedule value is expanded by substituting ${...} references from the
                // inherited _MEMBER_HASH_ into the reused buffer, which is reset for every key.
                StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_, "${", "}", true, false);
                // CONTENT is never copied from the schedule, and keys that are already present
                // keep their values.
                if (!key.equals("CONTENT") && !memberHash.containsKey(key)) {
                    memberHash.put(key, StringUtil.trimNull(buffer));
                }
            }
            // These four keys always end up present, set to the raw schedule value or "", which
            // overrides any expanded copy the loop stored.
            memberHash.put("FROM_NUMBER", scheduleInfoProp.getProperty("FROM_NUMBER", ""));
            memberHash.put("USER_ID", scheduleInfoProp.getProperty("USER_ID", ""));
            memberHash.put("USER_DEPT", scheduleInfoProp.getProperty("USER_DEPT", ""));
            memberHash.put("SMS_ID", scheduleInfoProp.getProperty("SMS_ID", ""));
            
            return memberHash;
        } catch(Exception e) {
            log.error("ERROR MMS setMapping", e);
        }
        
        return null;
    }

	@Override
	protected void all_error_process() {
		// Reports the current recipient as failed through the inherited error_process, then hands
		// the remaining parsed entries to parsedListAllErrorProcess.
		error_process(RCPT_ARRAY);
		parsedListAllErrorProcess();//clear
	}
}
