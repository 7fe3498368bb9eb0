/*
 * Builds the spool file for an automatic test send by copying a target list file into a dated
 * spool directory, and registers that spool's metadata. It relies on setTaskProperty having run,
 * since that method fills POST_ID, WORK_FILE_ID and targetfile, which the spool-writing methods
 * use to name the output and find the input. makeSpoolFile copies the list line by line through
 * the spooler, while makeSpoolFile_TEST copies the raw bytes. makeSpoolInfo assembles a SpoolInfo
 * from the same TASK_PROPERTY plus default mappings and publishes it through SpoolInfoManager.
 */
package venus.spool.auto.task;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.io.FileElement;
import pluto.lang.eMsLocale;
import pluto.util.Cal;

import venus.spool.auto.basic.TestDefaultMappingGenerator;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

/**
 * <pre>
 * Service Name : 자동발송 TEST 스풀 생성하는 TASK 클래스
 * </pre>
 */
public class AutoTestSpoolTask extends SpoolControlTask {
    private final static Logger    log         = LoggerFactory.getLogger(AutoTestSpoolTask.class);

	/**
	 * Path of the target list file read by both spool-writing methods; it comes from TASK_PROPERTY
	 * key TARGET_LIST_FILE and stays null until setTaskProperty runs.
	 */
	protected String       targetfile    = null;

	public AutoTestSpoolTask() throws Exception {
		super();
	}
	
	/**
	 * 전달받은 속성을 TASK_PROPERTY에 병합하고 
	 * 현재 TASK의 설정 내용을 맵핑한다.
	 */
	@Override
	public void setTaskProperty(final Properties prop) {
						
		// Properties from earlier calls are kept, and keys in prop overwrite existing keys of the
		// same name.
		if(TASK_PROPERTY == null) {
			TASK_PROPERTY = new Properties();
		}
        
		if(prop != null) {
		    TASK_PROPERTY.putAll(prop);
		}
		// 메일 전송 작업의 post_id 
        POST_ID = TASK_PROPERTY.getProperty("POST_ID");
        // 메일 전송 작업의 유형 
        CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        		
		// POST_ID must be present, because concat on a null POST_ID throws NullPointerException;
		// for POST_ID P1 the id becomes P1_test_one_ followed by Cal.getSerialDate(), and it also
		// names the spool file.
		WORK_FILE_ID           = POST_ID.concat("_test_one_").concat(Cal.getSerialDate());
		setTaskID(POST_ID);
		
        setName(POST_ID + "_AutoTestSpoolTask");
        
        targetfile    = TASK_PROPERTY.getProperty("TARGET_LIST_FILE");

	}
	
	
	/**
	 * 대상 목록 파일을 한 줄씩 읽어 스풀 파일에 기록한다.
	 */
	@Override
	public void makeSpoolFile() throws Exception {
		
		String     this_day        = Cal.getDayDate();
		// The spool path is the per-day subdirectory of SPOOL_WORKING_DIRECTORY returned by
		// FileElement.CheckSubDirectory, plus WORK_FILE_ID with a .spool suffix.
		String __SPOOL_FILE_NAME__ = FileElement.CheckSubDirectory(
						SPOOL_WORKING_DIRECTORY, this_day) + "/" 
						+ WORK_FILE_ID + ".spool" ;
		BufferedReader br = null;
	
		try {
	
			openSpooler(__SPOOL_FILE_NAME__);
		
			br = new BufferedReader(
					new InputStreamReader(
							new FileInputStream(targetfile), eMsLocale.FILE_SYSTEM_IN_CHAR_SET));
			
			// Writes one line per appendSpooler call and stops as soon as the reader reports no
			// input ready; the file is decoded with eMsLocale.FILE_SYSTEM_IN_CHAR_SET.
			while (br.ready()) {
				appendSpooler(br.readLine());
			}
			br.close();	
			
			return;
		} catch (Exception e) {
			log.error(getName(), e);
			throw e;
		} finally {
			closeSpooler();
	        // This runs on success as well as on failure: the spooler is closed, and when
	        // LIST_APPEND_FLAG is false the spool file is then deleted.
	        if(!LIST_APPEND_FLAG) {
	            deleteSpooler();
	        }
	        if(br != null) {
	            br.close();
	        }
		}

	}

    /**
     * Copies the target file into the spool path unchanged, 1024 bytes at a time and without
     * decoding; the loop ends when read returns -1 at end of file.
     */
    public void makeSpoolFile_TEST() throws Exception {
        
        String     this_day        = Cal.getDayDate();
        String __SPOOL_FILE_NAME__ = FileElement.CheckSubDirectory(
                        SPOOL_WORKING_DIRECTORY, this_day) + "/" 
                        + WORK_FILE_ID + ".spool" ;
    
        InputStream      in       = null;
        OutputStream     out      = null;
        
        try {
    
            openSpooler(__SPOOL_FILE_NAME__);
        
            in           = new FileInputStream(targetfile);
            out          = new FileOutputStream(__SPOOL_FILE_NAME__);

            byte[] buf = new byte[1024];
            
            int len;
            
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            
            return;
        } catch (Exception e) {
            log.error(getName() + " " + e.toString());
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }

    }
    
    	
	@Override
	public void release_Resource() {
	}

	
    @Override
    public void addSpool(Properties prop) {
    }
    
    @Override
    public void execute_initiateError(Throwable thw) {
        log.error(getName(), thw);
    }
        
	/* (non-Javadoc)
	 * @see venus.spool.common.task.SpoolControlTask#makeSpoolInfo()
	 */
	@Override
	protected void makeSpoolInfo() throws Exception {
		

		// Registers the send state, the mapping header, the field delimiter from system property
		// spool.delimit (default |), the serial delimiter from SERIAL_DELIM (default |) and
		// SPOOL_FILE_LIST.
		mailSpoolInfo = new SpoolInfo();
		
		// 메일 전송 작업의 post_id 
		mailSpoolInfo.setID(TASK_PROPERTY.getProperty("POST_ID")); 
		
		// 메일 전송 작업 큐 rcv 처리 상태값 
		mailSpoolInfo.setSendState(TASK_PROPERTY.getProperty("SEND_STATE")); 
		
		mailSpoolInfo.setMappingHeader(getMappingHeader());

		mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit", "|"));

        /* 배열인 Recepient의 serial 구분자 */
        String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
        mailSpoolInfo.setSerialDelimit((value == null) ? "|" : value);
		
        mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);
        
        // 기본 매핑 정보를 생성한다.
        TestDefaultMappingGenerator __DEFAULT_MAPPING_GENERATOR__ = new TestDefaultMappingGenerator();
        // Both the plain and the hash default mappings are read from the generator only after
        // process has consumed TASK_PROPERTY.
        __DEFAULT_MAPPING_GENERATOR__.process(TASK_PROPERTY);

        mailSpoolInfo.setDefaultMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultMapping());
        mailSpoolInfo.setDefaultHashMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultHashMapping());
        SpoolInfoManager.putSpoolInfo(mailSpoolInfo, false);
	}

}
