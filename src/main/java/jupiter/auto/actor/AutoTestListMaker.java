/*
 * Builds a test-send spool for an automatic mailing schedule. execute_BasicInfoProcess runs the
 * schedule's TEST_QUERY and writes each row as a pipe-delimited line into a dated ".base" work
 * file, replacing the column headed PWD with a fixed string. execute_DBInsertProcess rereads that
 * file and, for each row that carries TMS_M_ID and TMS_M_NAME, writes one single-recipient record
 * per SEND_LIST entry into an ".infoadd" file. inner_init must run first because it sets POST_ID
 * and WORK_FILE_ID. The two stages share SCHEDULE_INFO's MAPPINGHEADER and
 * NEXT_BASE_INFO_FILE_NAME, which is what getTargetList returns.
 */
package jupiter.auto.actor;

import java.io.IOException;
import java.io.Reader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.lang.eMsLocale;
import pluto.log.Composer;
import pluto.util.Cal;
import pluto.util.StringUtil;
import pluto.util.convert.DelimConvertor;

import venus.spool.common.basic.NoTargetListException;
import venus.spool.common.parser.SpoolAnalyzer;
import venus.spool.common.parser.SpoolHashParser;
import venus.spool.common.parser.SpoolHeaderParser;

public class AutoTestListMaker extends BasicListMaker{
	private final static Logger log = LoggerFactory
	.getLogger(AutoTestListMaker.class);
	
	protected String LIST_TABLE = null;
	/**
	 * Column header whose values are swapped for PWD_STR when rows are written to the base file,
	 * so the real column content never reaches the spool.
	 */
	protected String PA = "PWD";
	protected String PWD_STR = "1111111";


	@Override 
	protected void inner_init(Properties prop) throws Exception{
		SCHEDULE_INFO = prop;
		composer = Composer.getComposerInstance();
		AUTO_KEY_VALUE_PARSER = new SpoolHashParser("|");
		// =====> init
		POST_ID = prop.getProperty("POST_ID");
		LIST_TABLE = prop.getProperty("LIST_TABLE");
		setName(POST_ID+"'s TestListMaker");
		// Appending the current millisecond count keeps each run's ".base" and ".infoadd" names
		// distinct, e.g. POST_ID P1 gives "P1_test_" followed by that count.
		WORK_FILE_ID = POST_ID + "_test_" + System.currentTimeMillis();
	    WORKDAY = null;
	    SEQNO = null;

	}
	/**
	 * Recipient tokens taken from SEND_LIST; entries are added by execute_BasicInfoProcess and
	 * nothing shown here clears them.
	 */
	protected List<String> TEST_MSG_LIST = new LinkedList<String>();
	
	/**
	 * Reads the reader in 1024-character chunks until read returns -1; a null reader yields an
	 * empty string.
	 */
	public static String readClobData(Reader reader) throws IOException {
       
		StringBuffer data = new StringBuffer();
		char buf[] = new char[1024];
		int cnt = 0;  
        if (reader != null) {
            while ((cnt = reader.read(buf)) != -1) {
                data.append(buf, 0, cnt);  
            }  
        }  
        return data.toString();
    }

	/**
	 * Loads SPOOL_DATA for the schedule's ID property. The result is an empty string when no row
	 * matches or when any step fails, including getting the connection, since every exception is
	 * only logged.
	 */
	protected String getSpoolData(){
        String spool_data = "";
        String lobGetQuery = "";
        String sample_id = "";
        sample_id = SCHEDULE_INFO.getProperty("ID");
        lobGetQuery ="SELECT SPOOL_DATA FROM EMS_AUTO_SAMPLING WHERE ID=?";
        eMsConnection con = null;
        try {
			con = ConnectionPool.getConnection();
		} catch (Exception e1) {
			log.error("connection error",e1);
		}
        PreparedStatement psmt = null;
        ResultSet rs = null;
        try {
            psmt = con.prepareStatement(lobGetQuery);
            psmt.setString(1, sample_id);
            rs = psmt.executeQuery();
       		if (rs.next()) {
        		String clobData = readClobData(rs.getCharacterStream("SPOOL_DATA"));
        		// The text is turned into bytes with the file-system input charset and decoded
        		// back with the output charset.
        		spool_data = new String(
        				clobData.getBytes(eMsLocale.FILE_SYSTEM_IN_CHAR_SET), 
        				eMsLocale.FILE_SYSTEM_OUT_CHAR_SET);
        	} 
       } catch (Exception e) {
       		log.error("error",e);
       } finally {
       		//(close rs, statement, connection)
	       	if (null != rs) try { rs.close(); } catch (Exception e) {}
	       	if (null != psmt) try { psmt.close(); } catch (Exception e) {}
	       	// The pooled connection is handed back with recycle rather than closed.
	       	if (null != con)
	       	    con.recycle();
       }
       return spool_data;
    }
    
	@Override
	protected synchronized void execute_BasicInfoProcess() throws Exception {
		// SEND_LIST is colon-separated, so "a@x:b@y" adds two recipients and each data row later
		// yields two records.
		String testMsgTo = SCHEDULE_INFO.getProperty("SEND_LIST");
		String[] testList = testMsgTo.split(":");
		for(int i=0; i<testList.length; i++) TEST_MSG_LIST.add(testList[i]);
		if (TEST_MSG_LIST.isEmpty()) {
			throw new NoTargetListException("NO TARGET LIST => " + SCHEDULE_INFO.getProperty("SEND_LIST"));		
		}
		execute_BasicInfoProcess_basic();
	}
	
	protected synchronized void execute_BasicInfoProcess_basic() throws Exception {
		String today = Cal.getDayDate();
		// Base file path is TMP_WORKING_DIRECTORY, then the current day subdirectory, then
		// WORK_FILE_ID plus ".base".
		LIST_STORE_FILE_NAME = FileElement.CheckSubDirectory(
				TMP_WORKING_DIRECTORY, today)
				+ "/"+WORK_FILE_ID+".base";
		openWriter(LIST_STORE_FILE_NAME);
		//----------------------------------------------------------------------------------------------------
		NEXT_BASE_INFO_FILE_NAME = LIST_STORE_FILE_NAME;

		//------------------ 1. db connection ----------------------------------------------------------------
		// header ==> delimiter
		// process delimiter
		String targetQuery = null;
		eMsConnection targetCon = null;
		eMsStatement stmt = null;
		eMsResultSet rs = null;

		// Cleared first so a failed query does not leave an earlier header behind for the next
		// stage.
		SCHEDULE_INFO.setProperty("MAPPINGHEADER", "");
		// Only the first query connection entry is used as the target database.
		ConnectInfo tmpConnectionInfo = VECTOR_QUERY_LIST_INFO.get(0);

		StringBuffer buffer = new StringBuffer(1024);
		try {
			//-----------------------------------------------------------------------------------------------------
			// DB -> select -> value of mapping field ==> store to spool file
			targetQuery = SCHEDULE_INFO.getProperty("TEST_QUERY");

			targetCon = ConnectionPool.getConnection(tmpConnectionInfo);
			if (log.isDebugEnabled()) {
				log.debug(".execute_BasicInfoProcess() db url :"+tmpConnectionInfo.getDB_URL());
				log.debug(".execute_BasicInfoProcess() db id :"+tmpConnectionInfo.getDB_UID());
			}
			stmt = targetCon.createStatement();
			if (log.isDebugEnabled())  log.debug(".execute_BasicInfoProcess() exe test_query:"+targetQuery);
			rs = stmt.executeQuery(targetCon.encode(targetQuery));			
			if (log.isDebugEnabled())  log.debug(".execute_BasicInfoProcess() exe query:[OK]");

			// The result set's header string is split on "|" to get one name per column.
			String[] header_list = StringUtil.split(rs.getHeaderString(),"|");
			//table name -> column display name ( mapping header) -> split
			//build character buffers Mapping header string
			buffer.setLength(0);
			int pwd_index = 0;
			String tempHeader = "";
			for (int i = 1; i <= header_list.length; i++) {
				tempHeader = header_list[i-1];
				// pwd_index is the 1-based column position of PWD, and 0 when it is absent; header
				// "TMS_M_ID|TMS_M_NAME|PWD" gives 3.
				if (tempHeader.equals(PA)) {pwd_index = i;}
				if (i != 1) buffer.append("|");
				buffer.append(tempHeader);
			}
			// The rebuilt header is stored so execute_DBInsertProcess can map each column to its
			// name.
			SCHEDULE_INFO.setProperty("MAPPINGHEADER", buffer.toString());
			log.info("TARGET MAPPINGHEADER : "+SCHEDULE_INFO.getProperty("MAPPINGHEADER"));

			int colcount = rs.getColumnCount();
			boolean appendCheck = false;
			String temp = "";
			while(rs.next()) {
				//-- build record ( 1~n map file )  -----------------------------------------------------------
				buffer.setLength(0);
				temp = rs.getString(1);
				if (pwd_index==1) {temp = PWD_STR;}else{temp = rs.getString(1);}
				// Each value is trimmed, with null turned into an empty string, and passed through
				// DelimConvertor before it is appended.
				DelimConvertor.encodeToBuffer(buffer, temp==null? "":temp.trim()); 
				for(int count = 2; count<=colcount; count++){
					buffer.append("|");
					if (pwd_index == count) { temp = PWD_STR; } else { temp = rs.getString(count); }
					DelimConvertor.encodeToBuffer(buffer, temp==null? "":temp.trim()); 
				}
				//---> 기본 스풀 기록 후, 다음 작업 시작 ===============================================================
				BUFFERED_WRITER.write(buffer.toString());
				BUFFERED_WRITER.newLine();
				// Flushing per row puts every finished line on disk as soon as it is written.
				BUFFERED_WRITER.flush();
				appendCheck = true;
				if (log.isDebugEnabled())  log.debug("LINE CREATE....");
			}
			//자료 발생 유무
			if (!appendCheck) {
				throw new NoTargetListException("NO TARGET LIST => " + POST_ID);		
			}
		} catch (Exception e) {
			throw e;
		} finally {
			//-- resource release --------------------------------------------------------------------------
			if(rs != null) { try { rs.close(); } catch(Exception ignored) {}; rs = null;}
			if(stmt != null) { try { stmt.close(); } catch(Exception ignored) {}; stmt = null;}
			// The target connection is destroyed rather than recycled into the pool.
			if(targetCon != null) { try { targetCon.destroy(); } catch(Exception ignored) {}; targetCon = null;}
			// The writer is flushed and closed here, so the base file is complete before the next
			// stage opens it for reading.
			if( BUFFERED_WRITER != null) { try { BUFFERED_WRITER.flush(); } catch(Exception ignored) {};}
			if( BUFFERED_WRITER != null) { try { BUFFERED_WRITER.close(); } catch(Exception ignored) {};}
		}
	}

	@Override
	protected synchronized void execute_DBInsertProcess() throws Exception {
		//gives the retrieval information and an additional meta-information building of the spool file
		String this_day = Cal.getDayDate();
		INFO_ADDED_FINAL_FILE_NAME = 
			FileElement.CheckSubDirectory(
					TMP_WORKING_DIRECTORY, 
					this_day)
					+ "/"+WORK_FILE_ID+".infoadd";
		if (log.isDebugEnabled()) log.debug(".execute_DBInsertProcess() set spool file :"+ INFO_ADDED_FINAL_FILE_NAME);
		// Output goes to ".infoadd" while input is the base file. NEXT_BASE_INFO_FILE_NAME is then
		// repointed, so getTargetList returns the new file.
		openWriter(INFO_ADDED_FINAL_FILE_NAME);
		if (log.isDebugEnabled()) log.debug(".execute_DBInsertProcess() set source file :"+NEXT_BASE_INFO_FILE_NAME);
		openReader(NEXT_BASE_INFO_FILE_NAME);
		NEXT_BASE_INFO_FILE_NAME = INFO_ADDED_FINAL_FILE_NAME;

			//***** spool analizer 
			SpoolAnalyzer spoolAnalyzer = SpoolAnalyzer.getSpoolAnalyzer();
			// The analyzer is set up once for the whole run. Only token, member and mapping values
			// change per record.
			spoolAnalyzer.setSendType("AUTOTEST");
			spoolAnalyzer.setNextSpoolGenerate("N");
			spoolAnalyzer.setLimitDate("19000000");
			spoolAnalyzer.setPostID(POST_ID);
			spoolAnalyzer.setListTable("NOTABLE");
			spoolAnalyzer.setStep(0);

			Map<String,String> headerMap = new HashMap<String, String>();
			String tmpReadLine =  null;
			try {
				// headerMap is built from MAPPINGHEADER and gives each position in a base line its
				// column name.
				SpoolHeaderParser.parseSimple(
					SCHEDULE_INFO.getProperty("MAPPINGHEADER"), "|", headerMap);
				log.info(" Source File Read Ready ");
				String engineChannel = SCHEDULE_INFO.getProperty("ENGINE_CHANNEL");
				// Reading continues while the reader reports data ready.
				while(BUFFERED_READER.ready()) {
					//---------------------------line parser----------------------------------------
					tmpReadLine = BUFFERED_READER.readLine();
					if (log.isDebugEnabled()) log.debug("engine => " + engineChannel+", read => "+tmpReadLine);
					// Blank lines and lines shorter than five characters after trimming are
					// skipped.
					if (tmpReadLine == null || tmpReadLine.trim().length() < 5) continue;

				    try {
				      AUTO_KEY_VALUE_PARSER.parseSimple(__TMP_SIMPLE_HASH__, tmpReadLine, headerMap);

					  // A row is usable only if the parsed hash holds both TMS_M_ID and
					  // TMS_M_NAME. Other rows produce no records.
					  if (! __TMP_SIMPLE_HASH__.containsKey("TMS_M_ID")||
							  !__TMP_SIMPLE_HASH__.containsKey("TMS_M_NAME") ) continue;
			            log.info(" Source==> "+TEST_MSG_LIST.size());

					  	int idx = 1;
				        Iterator<String> iter = TEST_MSG_LIST.iterator();
				        while( iter.hasNext() ) {
				            spoolAnalyzer.setTokenID(iter.next().toString());
				            // The member ID gets a 1-based suffix per recipient, so M01 sent to
				            // two tokens becomes M01_1 and M01_2.
				            spoolAnalyzer.setMemberID(__TMP_SIMPLE_HASH__.get("TMS_M_ID").toString().concat("_"+idx));
				            spoolAnalyzer.setMemberName(__TMP_SIMPLE_HASH__.get("TMS_M_NAME").toString());
				            // The whole base line is passed on as the record's mapping data.
				            spoolAnalyzer.setMapping(tmpReadLine);
							BUFFERED_WRITER.write(spoolAnalyzer.composeSingleRcptSend());
				            log.info(" Source==> "+spoolAnalyzer.composeSingleRcptSend());
							BUFFERED_WRITER.newLine();
							BUFFERED_WRITER.flush();
							idx++;
				        }
			      
				    } catch (Exception e) {
				    	log.error("TEST ID/NAME/MSGTO POPUP FAIL",e);
				        continue;
				    }
					
				}//while..
				log.info(" Souce File Read Done ");			
			} catch (Exception fe) {
				throw fe;
			} finally {
				// Reader and writer are released even when the loop throws; the exception is still
				// rethrown to the caller.
				try { if (BUFFERED_READER != null) BUFFERED_READER.close(); } catch (Exception ignored) {}
				try { BUFFERED_WRITER.flush(); } catch (Exception ignored) {}
				try { if (BUFFERED_WRITER != null) BUFFERED_WRITER.close(); } catch (Exception ignored) {}
				log.info(" Exit Souce File Read Routine ");
			}
	
	}

	/**
	 * Left empty: the test run has no final step after the ".infoadd" file is written.
	 */
	@Override
	protected synchronized void execute_FinalProcess() throws Exception {
	}
	@Override
	public Object getTargetList(){
		// Returns the ".infoadd" path after execute_DBInsertProcess has run, or the ".base" path
		// if only the first stage ran.
		return NEXT_BASE_INFO_FILE_NAME;
	}
	/**
	 * Left empty: state updates and list deletion do nothing for a test run.
	 */
	@Override
	protected void updateTaskState(String state) throws Exception {}

	@Override
	protected void deleteCurrentList() throws Exception {}

	@Override
	public String getID() {
		return POST_ID==null ? null : POST_ID;
	}

	
	
}
